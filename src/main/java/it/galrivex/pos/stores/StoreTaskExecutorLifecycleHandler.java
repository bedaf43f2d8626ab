/*
 * Callback contract for running store tasks: startup with stores, after futures are submitted,
 * each task's success or error, and shutdown.
 */
package it.galrivex.pos.stores;

import java.util.List;
import java.util.concurrent.Future;

public interface StoreTaskExecutorLifecycleHandler {
	
	void afterSubmission(List<Future> futures);
	
	void onShutdown();
	
	void onSingleError(Store store, StoreTask storeTask, Throwable t);
	
	void onSingleSuccessfulCompletion(Store store, StoreTask storeTask);

	void onStartup(List<Store> stores);
}
