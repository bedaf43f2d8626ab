package it.galrivex.pos.stores;

/**
 * <p>
 * optional tag interface for {@link StoreTask}s that returns an activity
 * report after being run
 * </p>
 *
 */
public interface ReportingStoreTask extends StoreTask {

    /**
     * returns an activity report, if any, <code>null</code> if no activity was
     * performed
     */
    String getActivityReport();
}
