/*
 * Records the outcome of each store task so subclasses can act on it at shutdown.
 */
package it.galrivex.pos.stores;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * base class for {@link it.galrivex.pos.stores.StoreTaskExecutorLifecycleHandler}
 * implementations that keeps track of successful and unsuccessful completions
 * </p>
 *
 */
public class LifecycleHandlerSupport extends EmptyLifecycleHandlerSupport {

    protected final Logger log = Logger.getLogger(getClass());

    protected List<StoreTask> successfulCompletions = new ArrayList<StoreTask>();
    /**
     * Keyed by task and kept in insertion order; a task reported twice keeps its first position
     * but its latest throwable, while successfulCompletions keeps every call, duplicates included.
     */
    protected Map<StoreTask, Throwable> unsuccessfulCompletions = new LinkedHashMap<StoreTask, Throwable>();

    @Override
    public void onSingleSuccessfulCompletion(Store store, StoreTask storeTask) {
        successfulCompletions.add(storeTask);
    }

    @Override
    public void onSingleError(Store store, StoreTask storeTask, Throwable t) {
        unsuccessfulCompletions.put(storeTask, t);
    }
}
