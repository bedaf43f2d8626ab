package it.galrivex.pos.stores;

import java.util.Map;

/**
 * wraps a per-store operation as a Runnable - for multithreading usage
 *
 */
public interface StoreTask extends Runnable {
    /**
     * Called before run() so the task knows which store to work on; the set order against
     * setProperties is not fixed here.
     */
    public void setStore(Store store);
    /**
     * Shared configuration passed to each task; values are untyped, so the task casts them itself.
     */
    public void setProperties(Map<String, Object> properties);
    public Store getStore();
}
