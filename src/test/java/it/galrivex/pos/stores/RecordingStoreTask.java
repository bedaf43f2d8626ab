package it.galrivex.pos.stores;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Records the properties and thread of each run by store sigla; fails for the store named by FAIL. */
public class RecordingStoreTask extends StoreTaskSupport {

    /**
     * Concurrent maps, because tasks for different stores may run on pool threads at once. Entries
     * are keyed by sigla, so a rerun overwrites them; tests clear them before each run.
     */
    public static final Map<String, Map<String, Object>> RUNS = new ConcurrentHashMap<String, Map<String, Object>>();
    public static final Map<String, String> THREADS = new ConcurrentHashMap<String, String>();

    @Override
    protected void onRun() {
        // A copy, so the entry keeps the properties as they were during this run.
        RUNS.put(store.getSigla(), new java.util.HashMap<String, Object>(properties));
        THREADS.put(store.getSigla(), Thread.currentThread().getName());
        // Recording comes before the throw, so a failing store still shows up in RUNS.
        if (store.getSigla().equals(properties.get("FAIL"))) {
            throw new IllegalStateException("failing for " + store.getSigla());
        }
    }
}
