/*
 * Gathers one SingleError per failed task and, at shutdown, mails them through the inherited
 * template and mailer when at least one error was recorded; nothing is sent otherwise. Both
 * callbacks override the parent without calling it, so unsuccessfulCompletions stays empty and the
 * sendAlways and sendIfReports flags have no effect here.
 */
package it.galrivex.pos.stores;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * <p>
 * deprecated, {@link GeneralMailingLifecycleHandler} should be used instead
 * </p>
 * 
 */
@Deprecated
public class MailingExecutorLifecycleHandler extends GeneralMailingLifecycleHandler {

    private List<SingleError> errors = new ArrayList<SingleError>();

    public static final String ERRORS_TEMPLATE_PARAM_NAME = "errors";

    public static class SingleError {

        private String storeName;
        private StoreTask storeTask;
        private String errorMessage;

        private SingleError(String storeName, StoreTask storeTask, String errorMessage) {
            this.storeName = storeName;
            this.storeTask = storeTask;
            this.errorMessage = errorMessage;
        }

        public String getStoreName() {
            return storeName;
        }

        public StoreTask getStoreTask() {
            return storeTask;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    @Override
    public void onSingleError(Store store, StoreTask storeTask, Throwable t) {
        // Only the store sigla and the throwable's message are kept, and the message may be null;
        // a null store throws NullPointerException.
        errors.add(new SingleError(store.getSigla(), storeTask, t.getMessage()));
    }

    @Override
    public void onShutdown() {
        try {
            if (!CollectionUtils.isEmpty(errors)) {
                Map<String, Object> model = new LinkedHashMap<String, Object>();
                // The template sees errors as this list of SingleError beans, not the
                // task-to-throwable map the parent puts under the same key.
                model.put(ERRORS_TEMPLATE_PARAM_NAME, errors);
                String text = resolveTemplate();
                if (log.isDebugEnabled()) {
                    log.debug("sending error mail notification for '" + errors.size() + "' errors");
                }
                mailer.sendMail(text, model);
                if (log.isDebugEnabled()) {
                    log.debug("error mail notification sent");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("error while sending error mail notification: " + e.getMessage(), e);
        }
    }
}
