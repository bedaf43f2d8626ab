/*
 * Base for store tasks: run tags the logging context with the store's code while the subclass's
 * onRun executes. setStore must be called before run, since run reads the store first.
 */
package it.galrivex.pos.stores;

import it.galrivex.commons.templates.TemplateProcessor;

import java.util.Map;

import org.apache.log4j.MDC;

public abstract class StoreTaskSupport extends TemplateProcessor implements StoreTask {

	protected Store store;
	
	protected Map<String, Object> properties;
	
	public void setStore(Store store) {
		this.store = store;
	}
	
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
	
	@Override
	public void run() {
		// The store's code sits under this MDC key, so this thread's log lines can name the store.
		MDC.put("STORE_NAME", store.getSigla());
		try {
			onRun();
		} finally {
			// Removed even when onRun throws, so the pool thread carries no store tag afterwards.
			MDC.remove("STORE_NAME");
		}
	}
	
	@Override
	public Store getStore() {
		return store;
	}
	
	protected abstract void onRun();
}
