/*
 * Exercises MailingStoreTask and the two mailing lifecycle handlers against GreenMail, with an
 * in-memory LDAP server shared by the whole class. mailer() builds a TemplatingMailer aimed at
 * GreenMail, and handler() builds a general handler whose inline template counts errors and
 * successes. Within one test, GreenMail's message list keeps growing across calls, so the later
 * counts include earlier mails.
 */
package it.galrivex.pos.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galrivex.commons.mail.TemplatingMailer;
import it.galrivex.commons.mail.TestLdap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.core.io.ByteArrayResource;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The mailing task and the mailing lifecycle handlers. */
public class MailingTest {

    /**
     * Started once before all tests and shut down after them, unlike the SMTP server, which is
     * made anew for each test.
     */
    private static InMemoryDirectoryServer ldap;

    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    @BeforeClass
    public static void startLdap() throws Exception {
        ldap = TestLdap.start();
        System.setProperty("mail.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
    }

    @AfterClass
    public static void stopLdap() {
        ldap.shutDown(true);
        System.clearProperty("mail.port");
    }

    private static TemplatingMailer mailer() throws Exception {
        TemplatingMailer mailer = new TemplatingMailer();
        mailer.setHostname("127.0.0.1");
        mailer.setPort(ServerSetupTest.SMTP.getPort());
        mailer.setFromAddress("executor@shop.it");
        mailer.setRecipients(new String[] {"boss@shop.it"});
        mailer.setSubject("esito");
        // Called by hand after the setters, as Spring would call it after injecting properties.
        mailer.afterPropertiesSet();
        return mailer;
    }

    @Test
    public void runMailsEveryStoreThroughItsLdapIdAndAtShutdown() throws Exception {
        TestDatabase.create();
        // TestDatabase.create sets db.url before main builds the mailing context. K=Report reaches
        // the tasks as a property.
        StoreTaskExecutor.main(new String[] {"-r", "-a", "src/test/resources/mailing-applicationContext.xml", "-p", "K=Report"});
        MimeMessage[] messages = smtp.getReceivedMessages();
        // One mail for each active store, JEN and AGO, plus one summary at shutdown.
        assertEquals(3, messages.length);
        Set<String> recipients = new HashSet<String>();
        for (MimeMessage message : messages) {
            // Recipients are compared as a set, so the test does not rely on the order in which
            // the mails arrive.
            recipients.add(message.getAllRecipients()[0].toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("jen@galrivex.it", "ago@galrivex.it", "mrossi@galrivex.it")), recipients);
        for (MimeMessage message : messages) {
            if (message.getAllRecipients()[0].toString().equals("mrossi@galrivex.it")) {
                assertEquals("negozi serviti: 2", GreenMailUtil.getBody(message));
            } else {
                assertTrue(message.getSubject().startsWith("negozio "));
                assertTrue(GreenMailUtil.getBody(message).startsWith("Report del "));
            }
        }
    }

    @Test
    public void mailingTaskAddsStoreAndDateToACopyOfTheProperties() throws Exception {
        MailingStoreTask task = new MailingStoreTask();
        final Map<String, Object> seen = new HashMap<String, Object>();
        // sendMail is overridden to capture the model instead of sending it.
        task.setTemplatingMailer(new TemplatingMailer() {
            @Override
            public void sendMail(Map<String, Object> model) {
                seen.putAll(model);
            }
        });
        Store store = new Store();
        store.setSigla("JEN");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("STORE", "overridden");
        task.setStore(store);
        task.setProperties(properties);
        task.run();
        // The task's own STORE and DATE replace the STORE given in properties, while the caller's
        // map keeps its single original entry.
        assertEquals(store, seen.get("STORE"));
        assertTrue(seen.get("DATE") instanceof java.util.Date);
        assertEquals("overridden", properties.get("STORE"));
        assertEquals(1, properties.size());
    }

    /**
     * A task whose only behaviour is its report; null stands for nothing to report.
     */
    private static ReportingStoreTask reporting(final String report) {
        return new ReportingStoreTask() {
            public String getActivityReport() {
                return report;
            }

            public void setStore(Store store) {
            }

            public void setProperties(Map<String, Object> properties) {
            }

            public Store getStore() {
                return null;
            }

            public void run() {
            }
        };
    }

    private static GeneralMailingLifecycleHandler handler() throws Exception {
        GeneralMailingLifecycleHandler handler = new GeneralMailingLifecycleHandler();
        handler.setMailer(mailer());
        handler.setMailTemplateString("errori: ${errors?size}, successi: ${successes?size}");
        handler.afterPropertiesSet();
        return handler;
    }

    @Test
    public void generalHandlerSendsOnErrorsReportsOrAlwaysOnly() throws Exception {
        GeneralMailingLifecycleHandler quiet = handler();
        // A null report and a task that reports nothing, with no errors, send no mail.
        quiet.onSingleSuccessfulCompletion(null, reporting(null));
        quiet.onSingleSuccessfulCompletion(null, new RecordingStoreTask());
        quiet.onShutdown();
        assertEquals(0, smtp.getReceivedMessages().length);

        GeneralMailingLifecycleHandler withError = handler();
        withError.onSingleError(null, new RecordingStoreTask(), new RuntimeException());
        withError.onShutdown();
        assertEquals("errori: 1, successi: 0", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));

        GeneralMailingLifecycleHandler withReport = handler();
        withReport.onSingleSuccessfulCompletion(null, reporting("host giu"));
        withReport.onShutdown();
        // The report is still held, but with sendIfReports off the second shutdown sends nothing,
        // so the total stays at the error mail plus one report mail.
        withReport.setSendIfReports(false);
        withReport.onShutdown();
        assertEquals(2, smtp.getReceivedMessages().length);

        GeneralMailingLifecycleHandler always = handler();
        // sendAlways sends even though nothing was collected.
        always.setSendAlways(true);
        always.onShutdown();
        assertEquals(3, smtp.getReceivedMessages().length);
    }

    @Test
    public void templateFromAResourceAndExactlyOneTemplate() throws Exception {
        GeneralMailingLifecycleHandler handler = new GeneralMailingLifecycleHandler();
        handler.setMailer(mailer());
        try {
            // With no template set, initialization is refused.
            handler.afterPropertiesSet();
            fail("no template accepted");
        } catch (BeanInitializationException e) {
            // expected
        }
        handler.setMailTemplate(new ByteArrayResource("da risorsa: ${successes?size}".getBytes()));
        handler.afterPropertiesSet();
        handler.setSendAlways(true);
        handler.onShutdown();
        // The template is read from the resource's bytes; trim guards against whitespace around
        // the body.
        assertEquals("da risorsa: 0", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
        // A string template added to the resource one is refused as well: there must be exactly
        // one template.
        handler.setMailTemplateString("x");
        try {
            handler.afterPropertiesSet();
            fail("two templates accepted");
        } catch (BeanInitializationException e) {
            // expected
        }
    }

    @Test
    public void executorHandlerSendsTheErrorsOnlyWhenATaskFailed() throws Exception {
        MailingExecutorLifecycleHandler handler = new MailingExecutorLifecycleHandler();
        handler.setMailer(mailer());
        handler.setMailTemplateString("<#list errors as e>${e.storeName}: ${e.errorMessage}</#list>");
        // Even with sendAlways on, this handler sends nothing until a task has failed.
        handler.setSendAlways(true);
        handler.onShutdown();
        assertEquals(0, smtp.getReceivedMessages().length);
        Store store = new Store();
        store.setSigla("AGO");
        // The error's store sigla and exception message fill the template's list, giving "AGO:
        // rotto".
        handler.onSingleError(store, new RecordingStoreTask(), new RuntimeException("rotto"));
        handler.onShutdown();
        assertEquals("AGO: rotto", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
    }
}
