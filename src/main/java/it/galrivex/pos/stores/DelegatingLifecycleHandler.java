/*
 * Fans each executor lifecycle callback out to a configured list of handlers, calling them in list
 * order with the same arguments. Every callback wraps each delegate call in its own try/catch and
 * hands any Exception to logOrThrow, so the failOnError flag decides whether one failing handler
 * stops the rest or is only logged. The delegates list must be set before the first callback; a
 * null list makes the loop throw NullPointerException.
 */
package it.galrivex.pos.stores;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class DelegatingLifecycleHandler implements StoreTaskExecutorLifecycleHandler {

    protected final Logger log = Logger.getLogger(getClass());

    private List<StoreTaskExecutorLifecycleHandler> delegates;
    private boolean failOnError;

    public void onSingleError(Store store, StoreTask storeTask, Throwable t) {
        for (StoreTaskExecutorLifecycleHandler delegate : delegates) {
            try {
                delegate.onSingleError(store, storeTask, t);
            } catch (Exception e) {
                logOrThrow(e);
            }
        }
    }

    public void onStartup(List<Store> activeStores) {
        for (StoreTaskExecutorLifecycleHandler delegate : delegates) {
            try {
                delegate.onStartup(activeStores);
            } catch (Exception e) {
                logOrThrow(e);
            }
        }
    }

    public void afterSubmission(List<Future> futures) {
        for (StoreTaskExecutorLifecycleHandler delegate : delegates) {
            try {
                delegate.afterSubmission(futures);
            } catch (Exception e) {
                logOrThrow(e);
            }
        }
    }

    public void onShutdown() {
        for (StoreTaskExecutorLifecycleHandler delegate : delegates) {
            try {
                delegate.onShutdown();
            } catch (Exception e) {
                logOrThrow(e);
            }
        }
    }

    public void onSingleSuccessfulCompletion(Store store, StoreTask storeTask) {
        for (StoreTaskExecutorLifecycleHandler delegate : delegates) {
            try {
                delegate.onSingleSuccessfulCompletion(store, storeTask);
            } catch (Exception e) {
                logOrThrow(e);
            }
        }
    }

    /**
     * With failOnError true the wrapped exception escapes the loop, so the delegates after the
     * failing one are not called for that callback; with false, the default for an unset boolean
     * field, the error is logged and the loop goes on.
     */
    private void logOrThrow(Exception e) {
        if (failOnError) {
            throw new RuntimeException("unexpected error during lifecycle handler delegation", e);
        } else {
            log.error("unexpected error during lifecycle handler delegation", e);
        }
    }

    /**
     * @param delegates the delegates to set
     */
    public void setDelegates(List<StoreTaskExecutorLifecycleHandler> delegates) {
        this.delegates = delegates;
    }

    /**
     * @param failOnError the failOnError to set
     */
    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }
}
