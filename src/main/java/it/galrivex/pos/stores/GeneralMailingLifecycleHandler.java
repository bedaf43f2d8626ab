package it.galrivex.pos.stores;

import it.galrivex.commons.mail.TemplatingMailer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * <p>
 * A {@link it.galrivex.pos.stores.LifecycleHandlerSupport} implementation that sends an
 * email upon shutdown of the executor when at least one of the store tasks has thrown an
 * exception, when a successful {@link ReportingStoreTask} has produced a report (if
 * <code>sendIfReports</code> is set) or always (if <code>sendAlways</code> is set). The
 * model passed to the template contains <code>errors</code>, a map of {@link StoreTask}
 * to {@link java.lang.Throwable}, and <code>successes</code>, a list of {@link StoreTask}.
 * Subclasses can override this default behaviour by filling all the data into a model map
 * inside the <code>onShutdown</code> method and invoking <code>resolveTemplate()</code>
 * and then <code>mailer.sendMail(resolvedTemplate, model)</code>.
 * </p>
 *
 */
public class GeneralMailingLifecycleHandler extends LifecycleHandlerSupport implements InitializingBean {

    private boolean sendAlways = false;
    
    private boolean sendIfReports = true;
    
    protected Resource mailTemplate;
    protected String mailTemplateString;
    protected TemplatingMailer mailer;

    public static final String UNSUCCESSFUL_MODEL_PARAM_NAME = "errors";
    public static final String SUCCESSFUL_MODEL_PARAM_NAME = "successes";

    @Override
    public void onShutdown() {
        // Errors are sent as the map of task to throwable and successes as the list, under the
        // names the template expects.
        if (hasToSend()) {
            try {
                Map<String, Object> model = new LinkedHashMap<String, Object>();
                model.put(UNSUCCESSFUL_MODEL_PARAM_NAME, unsuccessfulCompletions);
                model.put(SUCCESSFUL_MODEL_PARAM_NAME, successfulCompletions);
                String text = resolveTemplate();
                if (log.isDebugEnabled()) {
                    log.debug("sending mail notification for " + successfulCompletions.size() +
                            " normal completions and " + unsuccessfulCompletions.size() + " errors");
                }
                mailer.sendMail(text, model);
                if (log.isDebugEnabled()) {
                    log.debug("mail notification sent");
                }
            } catch (Exception e) {
                // A failure in reading the template or sending the mail is rethrown, so shutdown
                // does not complete quietly.
                throw new RuntimeException("error while sending error mail notification: " + e.getMessage(), e);
            }
        } else if (log.isInfoEnabled()) {
            log.info("skipping mail notification sending because no errors have happened");
        }
    }

    /**
     * Any one condition is enough: sendAlways, at least one error, or, with sendIfReports on (the
     * default), a successful reporting task with a non-null report.
     */
    protected boolean hasToSend() {
        return sendAlways ||
                !unsuccessfulCompletions.isEmpty() ||
                (sendIfReports && containsReports());
    }

    /**
     * Only successful completions are checked; a reporting task that failed does not count.
     */
    protected boolean containsReports() {
        for (StoreTask storeTask : successfulCompletions) {
            if (storeTask instanceof ReportingStoreTask) {
                ReportingStoreTask reportingStoreTask = (ReportingStoreTask) storeTask;
                String report = reportingStoreTask.getActivityReport();
                if (report != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param sendAlways the sendAlways to set
     */
    public void setSendAlways(boolean sendAlways) {
        this.sendAlways = sendAlways;
    }

    /**
     * @param sendIfReports the sendIfReports to set
     */
    public void setSendIfReports(boolean sendIfReports) {
        this.sendIfReports = sendIfReports;
    }

    /**
     * The string template wins when set; otherwise the resource is read line by line, each line
     * ending in '\n', in the platform default charset.
     */
    protected String resolveTemplate() {
        String template;
        if (mailTemplateString != null) {
            template = mailTemplateString;
        } else {
            // resolve into a string
            // The reader, and with it the resource's stream, is closed on success and on error.
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(mailTemplate.getInputStream()))) {
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    buffer.append(line).append('\n');
                }
                template = buffer.toString();
            } catch (IOException e) {
                throw new RuntimeException("error while reading input stream from template resource '" + mailTemplate + "'", e);
            }
        }
        return template;
    }

    /**
     * Exactly one template source is accepted: both set or neither set fails initialisation.
     */
    public void afterPropertiesSet() throws Exception {
        if ((mailTemplate != null && mailTemplateString != null) ||
                (mailTemplate == null && mailTemplateString == null)) {
            throw new BeanInitializationException("exactly one between mailTemplate and mailTemplateString must be set!");
        }
    }

    /**
     * @param mailTemplate the mailTemplate to set
     */
    public void setMailTemplate(Resource mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    /**
     * @param mailTemplateString the mailTemplateString to set
     */
    public void setMailTemplateString(String mailTemplateString) {
        this.mailTemplateString = mailTemplateString;
    }

    /**
     * @param mailer the mailer to set
     */
    @Required
    public void setMailer(TemplatingMailer mailer) {
        this.mailer = mailer;
    }
}
