package it.galrivex.pos.stores;

import it.galrivex.commons.util.BeanshellConditionEvaluator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * wrapping {@link StoreTask} that will be executed if the condition is true
 * (evaluated using the store properties)
 * </p>
 *
 */
public class ConditionalStoreTask extends BeanshellConditionEvaluator implements StoreTask {

    private StoreTask delegate;
    private Map<String, Object> properties;
    private Store store;

    public void setStore(Store store) {
        this.store = store;
    }
    
    /**
     * The copy keeps later changes to the caller's map from reaching this task; a null map fails
     * here with a NullPointerException.
     */
    public void setProperties(Map<String, Object> properties) {
        // copia della mappa ricevuta
        this.properties = new LinkedHashMap<String, Object>(properties);
    }

    public Store getStore() {
        return this.store;
    }

    public void run() {
        // The delegate receives store and properties only when the condition holds, so a skipped
        // delegate keeps whatever it was given before.
        if (isConditionTrue(properties)) {
            delegate.setStore(store);
            delegate.setProperties(properties);
            delegate.run();
        }
    }

    /**
     * @param delegate the delegate to set
     */
    public void setDelegate(StoreTask delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return "ConditionalStoreTask{" + "delegate=" + delegate + '}';
    }
}
