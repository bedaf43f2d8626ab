/*
 * Tests TemplatingMailer and its helpers against a GreenMail SMTP server and the in-memory LDAP
 * directory from TestLdap. Placeholders such as ${NAME} are filled from the model map, in the
 * sender, subject, text, recipients, encoding and attachment settings. Bare recipient ids become
 * addresses through LDAP. GreenMail and the temporary folder are JUnit rules, so each test starts
 * with an empty mailbox and a fresh folder, while the LDAP server runs once for the whole class.
 * The last tests check the startup checks and the static helpers in MailUtils and SpringMailUtils.
 */
package it.galrivex.commons.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galrivex.commons.util.MailUtils;
import it.galrivex.commons.util.SpringMailUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.util.FileCopyUtils;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class TemplatingMailerTest {

    /**
     * Shared by all tests of the class; started before the first test and shut down after the
     * last.
     */
    private static InMemoryDirectoryServer ldap;

    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Template model: NAME fills the placeholders, and DIR holds the temporary folder path for the
     * attachment resolver.
     */
    private final Map<String, Object> model = new HashMap<String, Object>();

    @BeforeClass
    public static void startLdap() throws Exception {
        // start also sets the ldap.url system property that contextSource reads, so it must run
        // before any mailer or resolver is built.
        ldap = TestLdap.start();
    }

    @AfterClass
    public static void stopLdap() {
        ldap.shutDown(true);
    }

    @Before
    public void setUp() {
        model.put("NAME", "jen");
        model.put("DIR", folder.getRoot().getPath());
    }

    /**
     * Builds and starts a mailer that sends through the GreenMail port. Every text setting holds a
     * placeholder, so tests can see the model applied, and the LDAP context source lets a bare id
     * among the recipients become an address.
     */
    private TemplatingMailer mailer(String... recipients) throws Exception {
        TemplatingMailer mailer = new TemplatingMailer();
        mailer.setHostname("127.0.0.1");
        mailer.setPort(ServerSetupTest.SMTP.getPort());
        mailer.setFromAddress("${NAME}@shop.it");
        mailer.setSubject("report ${NAME}");
        mailer.setPlainText("ciao ${NAME}");
        mailer.setRecipients(recipients);
        mailer.setContextSource(TestLdap.contextSource());
        mailer.afterPropertiesSet();
        return mailer;
    }

    /**
     * Fails unless exactly one mail was received, then returns it.
     */
    private MimeMessage onlyMessage() {
        assertEquals(1, smtp.getReceivedMessages().length);
        return smtp.getReceivedMessages()[0];
    }

    private static String recipient(MimeMessage message) throws Exception {
        Address[] to = message.getAllRecipients();
        assertEquals(1, to.length);
        return to[0].toString();
    }

    /**
     * Writes a file into the temporary folder whose content is the bytes of its own name.
     */
    private File file(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileCopyUtils.copy(name.getBytes(), file);
        return file;
    }

    @Test
    public void modelMailWithAttachmentsFromTheDirectoryFilter() throws Exception {
        file("jen-1.pdf");
        file("jen-2.pdf");
        file("ago-1.pdf");
        DirectoryFilterAttachmentResolver resolver = new DirectoryFilterAttachmentResolver();
        // Both settings are expanded from the model. The directory becomes the temporary folder,
        // and the filter becomes a pattern matching the two files that start with the NAME value
        // but not ago-1.pdf.
        resolver.setAttachmentDirectory("${DIR}");
        resolver.setFilenameFilter("${NAME}-.*\\.pdf");
        // The placeholder alone has no domain, so it is looked up in LDAP and replaced by the
        // entry's mail attribute.
        TemplatingMailer mailer = mailer("${NAME}");
        mailer.setAttachmentResolver(resolver);
        mailer.setEncoding("UTF-8");
        mailer.sendMail(model);

        MimeMessage message = onlyMessage();
        assertEquals("jen@galrivex.it", recipient(message));
        assertEquals("jen@shop.it", message.getFrom()[0].toString());
        assertEquals("report jen", message.getSubject());
        MimeMultipart parts = (MimeMultipart) message.getContent();
        // One text part plus the two matching attachments.
        assertEquals(3, parts.getCount());
        assertTrue(GreenMailUtil.getBody(message).contains("ciao jen"));
        assertTrue(GreenMailUtil.getBody(message).contains("jen-2.pdf"));
        assertTrue(!GreenMailUtil.getBody(message).contains("ago-1.pdf"));
    }

    @Test
    public void explicitTextsInMemoryAttachmentAndPlainTextForms() throws Exception {
        TemplatingMailer mailer = mailer("boss@shop.it");
        // The explicit subject, plain text, HTML and encoding take the place of the configured
        // templates, and the subject is used as given.
        mailer.sendMail("oggetto", "testo", "<b>html</b>", "UTF-8", null, model);
        MimeMessage html = smtp.getReceivedMessages()[0];
        assertEquals("oggetto", html.getSubject());
        assertTrue(GreenMailUtil.getBody(html).contains("testo") && GreenMailUtil.getBody(html).contains("<b>html</b>"));

        // The encoding setting is a template too; ENC is added to the model before the send that
        // uses it.
        mailer.setEncoding("${ENC}");
        model.put("ENC", "ISO-8859-1");
        // The resource is attached under a name expanded from the first argument: the NAME value
        // plus .txt.
        mailer.sendMail("${NAME}.txt", new ByteArrayResource("dati".getBytes()), model);
        MimeMessage attached = smtp.getReceivedMessages()[1];
        assertTrue(GreenMailUtil.getBody(attached).contains("filename=jen.txt"));
        assertTrue(GreenMailUtil.getBody(attached).contains("charset=ISO-8859-1"));

        // This form takes only the body text; the subject and recipients still come from the
        // configured templates.
        mailer.sendMail("errori di ${NAME}", model);
        MimeMessage plain = smtp.getReceivedMessages()[2];
        assertEquals("errori di jen", GreenMailUtil.getBody(plain));
        assertEquals("report jen", plain.getSubject());
        assertEquals("boss@shop.it", recipient(plain));
    }

    @Test
    public void ldapIdsAreLookedUpUnknownAndWildcardIdsDropped() throws Exception {
        LDAPAwareRecipientResolver resolver = new LDAPAwareRecipientResolver(TestLdap.contextSource());
        // Of these five, only the id found in LDAP and the value that is already a full address
        // remain after expansion. The unknown id, the wildcard and the value with filter
        // parentheses are dropped, and the call does not fail.
        resolver.setRecipients(new String[] {"${NAME}", "nobody", "m*", "x)(mail=*", "${NAME}@other.it"});
        assertArrayEquals(new String[] {"jen@galrivex.it", "jen@other.it"}, resolver.resolveRecipients(model));
        // Entries are now looked up by uid and answered with their cn; every uid in TestLdap
        // carries a u- prefix.
        resolver.setLookupAttributeName("uid");
        resolver.setMailAttributeName("cn");
        assertEquals("mrossi", resolver.resolveMailById("u-mrossi"));
        resolver.setMailAttributeName("description"); // an entry without it is skipped
        try {
            resolver.resolveMailById("u-mrossi");
            fail("resolved to a missing attribute");
        } catch (UnresolvableRecipientException e) {
            assertEquals("u-mrossi", e.getUnresolvedRecipient());
        }
        resolver.setMailAttributeName("cn");
        try {
            // A bare id doesn't match the prefixed uid, so the lookup fails, and the exception
            // carries the id as given.
            resolver.resolveMailById("mrossi");
            fail("resolved by the wrong attribute");
        } catch (UnresolvableRecipientException e) {
            assertEquals("mrossi", e.getUnresolvedRecipient());
        }
        // An empty recipient list is refused when the resolver is initialised.
        resolver.setRecipients(new String[0]);
        try {
            resolver.afterPropertiesSet();
            fail("no recipients accepted");
        } catch (BeanInitializationException e) {
            // expected
        }
    }

    @Test
    public void startupRefusesMissingPieces() throws Exception {
        // Each mailer lacks exactly one required setting. The messages are compared in full, so
        // rewording them in TemplatingMailer breaks this test.
        TemplatingMailer noHost = new TemplatingMailer();
        noHost.setFromAddress("a@b.it");
        noHost.setRecipients(new String[] {"a@b.it"});
        assertStartupFails(noHost, "either a javaMailSender or hostname must be specified!");
        TemplatingMailer noRecipients = new TemplatingMailer();
        noRecipients.setHostname("127.0.0.1");
        noRecipients.setFromAddress("a@b.it");
        assertStartupFails(noRecipients, "either a recipient resolver or a recipient list must be specified!");
        TemplatingMailer noFrom = new TemplatingMailer();
        noFrom.setHostname("127.0.0.1");
        noFrom.setRecipients(new String[] {"a@b.it"});
        assertStartupFails(noFrom, "fromAddress must be set");
    }

    private static void assertStartupFails(TemplatingMailer mailer, String message) throws Exception {
        try {
            mailer.afterPropertiesSet();
            fail("started without: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void bothMailUtilsSendSimpleAndMultipartMails() throws Exception {
        // Runs the same three sends through SpringMailUtils and through MailUtils: text only (with
        // no files or an empty array), text with HTML and two files, and text with one in-memory
        // resource.
        File[] files = {file("a.txt"), file("b.txt")};
        JavaMailSender sender = SpringMailUtils.newJavaMailSender("127.0.0.1", null, null, null, "UTF-8", null, ServerSetupTest.SMTP.getPort(), null);
        SpringMailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s1", "solo-testo", null, null, (File[]) null, sender);
        SpringMailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s2", "solo-testo", "<i>html</i>", null, files, sender);
        SpringMailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s3", "solo-testo", null, null, "x.bin", new ByteArrayResource(new byte[] {1}), sender);
        sender = MailUtils.newJavaMailSender("127.0.0.1", null, null, null, "UTF-8", null, ServerSetupTest.SMTP.getPort(), null);
        MailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s4", "solo-testo", null, null, new File[0], sender);
        MailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s5", "solo-testo", "<i>html</i>", null, files, sender);
        MailUtils.sendMail("f@shop.it", new String[] {"t@shop.it"}, "s6", "solo-testo", null, null, "x.bin", new ByteArrayResource(new byte[] {1}), sender);

        MimeMessage[] messages = smtp.getReceivedMessages();
        // Sends are synchronous and stored in arrival order, so indexes 0 and 3 are the text-only
        // mails, 1 and 4 those with files, and 2 and 5 those with a resource.
        assertEquals(6, messages.length);
        for (int i : new int[] {0, 3}) {
            assertEquals("solo-testo", GreenMailUtil.getBody(messages[i]));
        }
        for (int i : new int[] {1, 4}) {
            MimeMultipart parts = (MimeMultipart) messages[i].getContent();
            // Three parts holding the text, the HTML and both files.
            assertEquals(3, parts.getCount());
            String body = GreenMailUtil.getBody(messages[i]);
            assertTrue(body.contains("<i>html</i>") && body.contains("solo-testo") && body.contains("b.txt"));
        }
        for (int i : new int[] {2, 5}) {
            // The text part plus the single resource.
            assertEquals(2, ((MimeMultipart) messages[i].getContent()).getCount());
        }
    }
}
