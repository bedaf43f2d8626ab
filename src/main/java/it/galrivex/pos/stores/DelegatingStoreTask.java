/*
 * Runs a fixed list of store tasks in order against this task's store and properties, then by
 * default empties the properties map. A delegate that throws stops the loop, so later delegates
 * don't run and the map is not cleared.
 */
package it.galrivex.pos.stores;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * <p><code>DelegatingStoreTask</code> runs more delegate {@link StoreTask}</p>
 *
 */
public class DelegatingStoreTask extends StoreTaskSupport implements InitializingBean {

    private List<StoreTask> delegates;
    private boolean cleanPropertiesOnEnd = true;

    @Override
    protected void onRun() {
        for (StoreTask delegate : delegates) {
            delegate.setStore(this.store);
            // Every delegate gets the same map instance, so one delegate's additions reach the
            // next only if it keeps the map it is given.
            delegate.setProperties(this.properties);
            delegate.run();
        }
        if (cleanPropertiesOnEnd) {
            // evitiamo un accumulo di oggetti in memoria
            properties.clear();
        }
    }

    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection, so a null or empty list fails at startup with
        // IllegalArgumentException.
        Assert.isTrue(!CollectionUtils.isEmpty(delegates), "no delegates set!");
    }
    
    /**
     * @param delegates the delegates to set
     */
    public void setDelegates(List<StoreTask> delegates) {
        this.delegates = delegates;
    }

    /**
     * @param cleanPropertiesOnEnd the cleanPropertiesOnEnd to set
     */
    public void setCleanPropertiesOnEnd(boolean cleanPropertiesOnEnd) {
        this.cleanPropertiesOnEnd = cleanPropertiesOnEnd;
    }

    @Override
    public String toString() {
        return "DelegatingStoreTask{" + "delegates=" + delegates + '}';
    }
}
