package it.galrivex.pos.stores;

import it.galrivex.commons.templates.TemplateProcessor;

import java.util.List;
import java.util.concurrent.Future;

/**
 * <p>
 * base class for {@link it.galrivex.pos.stores.StoreTaskExecutorLifecycleHandler}
 * implementations that does nothing, useful to be extended to be specifically
 * customized
 * </p>
 *
 */
public class EmptyLifecycleHandlerSupport extends TemplateProcessor implements StoreTaskExecutorLifecycleHandler {

    /**
     * Every callback is a no-op; subclasses override only the events they need.
     */
    public void onSingleError(Store store, StoreTask storeTask, Throwable t) {

    }

    public void onStartup(List<Store> activeStores) {

    }

    public void afterSubmission(List<Future> futures) {

    }

    public void onShutdown() {

    }

    public void onSingleSuccessfulCompletion(Store store, StoreTask storeTask) {

    }

}
