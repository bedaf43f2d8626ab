/*
 * Exercises the report destinations and their helpers against local servers: a temporary folder
 * for files, a GreenMail SMTP server, an EOSServer that stores what it receives, and a
 * ServerSocket that answers every transfer with an error. print() fills the store-hosts report for
 * the store JEN and supplies the JasperPrint that most tests hand to a destination. The shared
 * model map is the template model passed alongside that print. The end-to-end test passes its
 * settings through system properties, which tearDown clears after every test.
 */
package it.galrivex.commons.jasperreports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galrivex.commons.integration.EOSConnector;
import it.galrivex.pos.stores.StoreTaskExecutor;
import it.galrivex.pos.stores.TestDatabase;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.core.io.FileSystemResource;

import standin.EOSServer;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class ReportDestinationsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty model.
     */
    private final Map<String, Object> model = new HashMap<String, Object>();

    @After
    public void tearDown() {
        // Clears the same names the end-to-end test sets, so its settings do not reach tests that
        // run later in the same JVM.
        for (String name : new String[] {"output.dir", "eos.port", "printer.name", "printer.dir", "mail.port"}) {
            System.clearProperty(name);
        }
    }

    /**
     * Fills the report with no data source or connection, so the STORE parameter is the only data
     * the report receives.
     */
    private JasperPrint print() throws Exception {
        SQLReportSource source = new SQLReportSource();
        source.setReportSource(new FileSystemResource("cfg/reports/store-hosts.jrxml"));
        it.galrivex.pos.stores.Store store = new it.galrivex.pos.stores.Store();
        store.setSigla("JEN");
        store.setNomeNeg("Jenner");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("STORE", store);
        return JasperFillManager.fillReport(source.getReport(), parameters);
    }

    private static PDFReportRenderer pdfRenderer() throws Exception {
        PDFReportRenderer renderer = new PDFReportRenderer();
        // Outside a Spring context nothing calls afterPropertiesSet, so it is called here before
        // the renderer is used.
        renderer.afterPropertiesSet();
        return renderer;
    }

    private File newFolder(String name) {
        // Only builds the path and does not create the directory.
        return new File(folder.getRoot(), name);
    }

    @Test
    public void storeExecutorRunDeliversEachReportToEveryDestination() throws Exception {
        TestDatabase.create();
        EOSServer eos = new EOSServer(0, newFolder("eos"));
        eos.start();
        System.setProperty("output.dir", newFolder("saved").getPath());
        System.setProperty("eos.port", String.valueOf(eos.getPort()));
        System.setProperty("printer.name", "stand-in-printer");
        System.setProperty("printer.dir", newFolder("printer").getPath());
        System.setProperty("mail.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        try {
            // Closing the EOS server in finally stops it even when the run throws.
            StoreTaskExecutor.main(new String[] {"-r", "-n", "JEN", "-a", "src/test/resources/reports-applicationContext.xml"});
        } finally {
            eos.close();
        }
        // Expects exactly one file under saved/JEN, a PDF checked by its first four bytes being
        // %PDF.
        File[] saved = new File(newFolder("saved"), "JEN").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".pdf"));
        byte[] pdf = java.nio.file.Files.readAllBytes(saved[0].toPath());
        assertArrayEquals("%PDF".getBytes(), java.util.Arrays.copyOf(pdf, 4));
        // The EOS server must have received a non-empty file named after the store's sigla and the
        // report.
        assertTrue(new File(newFolder("eos"), "JEN-store-hosts.pdf").length() > 0);
        assertEquals(1, newFolder("printer").list().length);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("host di JEN", mail.getSubject());
        // The attachment is expected as the second body part, named from the report and the sigla.
        assertEquals("hosts-JEN.pdf", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    public void pdfRendererTakesParametersByFieldNameAndFromTheModel() throws Exception {
        PDFReportRenderer renderer = new PDFReportRenderer();
        Map<String, String> parameters = new HashMap<String, String>();
        // Keys are the exporter class name plus a field name, and the values are strings. After
        // afterPropertiesSet, "false" for IS_COMPRESSED must read back as Boolean.FALSE and "true"
        // for IS_TAGGED as Boolean.TRUE.
        parameters.put("net.sf.jasperreports.engine.export.JRPdfExporterParameter.METADATA_TITLE", "configurato");
        parameters.put("net.sf.jasperreports.engine.export.JRPdfExporterParameter.IS_COMPRESSED", "false");
        parameters.put("net.sf.jasperreports.engine.export.JRPdfExporterParameter.IS_TAGGED", "true");
        renderer.setExporterParameters(parameters);
        renderer.afterPropertiesSet();
        assertEquals(Boolean.FALSE, renderer.getConvertedExporterParameters().get(JRPdfExporterParameter.IS_COMPRESSED));
        assertEquals(Boolean.TRUE, renderer.getConvertedExporterParameters().get(JRPdfExporterParameter.IS_TAGGED));

        // The model holds both a String key equal to the parameter's text and the parameter object
        // itself. The title read back with PDFBox must come from the entry keyed by the object.
        model.put(JRPdfExporterParameter.METADATA_TITLE.toString(), "ignorato");
        Map<Object, Object> typedModel = new HashMap<Object, Object>(model);
        typedModel.put(JRPdfExporterParameter.METADATA_TITLE, "dal modello");
        try (PDDocument document = PDDocument.load(renderer.renderReport(print(), typedModel))) {
            assertEquals("dal modello", document.getDocumentInformation().getTitle());
        }
        assertEquals("application/pdf", renderer.getContentType());

        // JRPdfExporterParameter has no such field, so re-running afterPropertiesSet must throw
        // IllegalArgumentException.
        parameters.put("net.sf.jasperreports.engine.export.JRPdfExporterParameter.NO_SUCH_FIELD", "x");
        try {
            renderer.afterPropertiesSet();
            fail("a bad parameter name was accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void savingDestinationNamesAndPlacesTheFile() throws Exception {
        SavingReportDestination destination = new SavingReportDestination();
        NullRenderer renderer = new NullRenderer();
        renderer.setRenderedReport("dati".getBytes());
        renderer.setContentType("text/csv");
        destination.setReportRenderer(renderer);
        // ${SIGLA} is merged from the model at handleReport time, so the file lands in the JEN
        // subfolder.
        destination.setOutputDir(folder.getRoot().getPath() + "/${SIGLA}");
        // With the yyyy pattern the name is the report name, a dash and the year, and the
        // extension follows from text/csv. An example is vendite plus the year plus .csv.
        destination.setDateFormatForFileName("yyyy");
        destination.afterPropertiesSet();
        model.put("SIGLA", "JEN");
        destination.handleReport("vendite", null, model);
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        assertEquals("dati", new String(java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "JEN/vendite-" + year + ".csv").toPath())));

        SavingReportDestination byDefault = new SavingReportDestination();
        byDefault.setReportRenderer(renderer);
        byDefault.setOutputDir(folder.getRoot().getPath());
        byDefault.afterPropertiesSet();
        // The default name is expected to carry the date down to the minute. The minute may change
        // during the call, so a file with either the before or the after time passes.
        java.text.SimpleDateFormat minute = new java.text.SimpleDateFormat("dd-MM-yyyy-HH-mm");
        String before = minute.format(new java.util.Date());
        byDefault.handleReport("vendite", null, model);
        String after = minute.format(new java.util.Date());
        assertTrue(new File(folder.getRoot(), "vendite-" + before + ".csv").exists() || new File(folder.getRoot(), "vendite-" + after + ".csv").exists());

        // An explicit name template replaces the name-plus-date, and REPORT_NAME comes from
        // handleReport's first argument.
        destination.setFileName("${REPORT_NAME}-${SIGLA}");
        destination.setFileExtension("txt");
        destination.handleReport("vendite", null, model);
        assertTrue(new File(folder.getRoot(), "JEN/vendite-JEN.txt").exists());

        // A plain file named "file" stops file/sub from being created as a directory, so
        // handleReport must throw.
        new File(folder.getRoot(), "file").createNewFile();
        destination.setOutputDir(folder.getRoot().getPath() + "/file/sub");
        try {
            destination.handleReport("vendite", null, model);
            fail("saved under a file");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("couldn't ensure existence for directory"));
        }
    }

    @Test
    public void eosConnectorTestsTheServerAndCyclesItsCounter() throws Exception {
        EOSServer eos = new EOSServer(0, folder.getRoot());
        eos.start();
        final List<Integer> counters = new ArrayList<Integer>();
        // Records the counter passed to each exchange, then lets the real exchange run.
        EOSConnector connector = new EOSConnector() {
            @Override
            protected void performCommunication(Socket socket, int counter, byte[] header, byte[] body, String queue) throws IOException {
                counters.add(counter);
                super.performCommunication(socket, counter, header, body, queue);
            }
        };
        connector.setPerformTest(true);
        connector.setForm("A4");
        connector.setQueue("Q");
        connector.setHost("127.0.0.1");
        connector.setPort(eos.getPort());
        // The test name and the asserted values 5 and 6 show that the counter cycles from 1004
        // instead of being sent as 1005 and 1006.
        connector.setCounter(1004);
        try {
            connector.sendToEOS("a.txt", "primo".getBytes());
            connector.sendToEOS("b.txt", "secondo".getBytes());
        } finally {
            eos.close();
        }
        assertEquals(java.util.Arrays.asList(5, 6), counters);
        assertEquals("secondo", new String(java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "b.txt").toPath())));
    }

    @Test
    public void eosConnectorRetriesAndRefusesTooLargeContent() throws Exception {
        // Binds to loopback on a system-chosen port. Every connection gets one error line and is
        // never closed from this side.
        final ServerSocket broken = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = broken.accept();
                        accepted.add(socket);
                        // Each socket is added before the error is written, so it is counted
                        // before the connector can read the refusal and move on.
                        socket.getOutputStream().write("error: queue closed\n".getBytes());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        acceptor.start();
        EOSConnector connector = new EOSConnector();
        connector.setMaxRetries(3);
        // Zero wait between attempts keeps the three retries fast.
        connector.setSleepRetryInterval(0);
        // Content of 5 bytes exceeds the limit of 4 and must be refused before any connection is
        // made, leaving accepted empty. Content of 4 bytes passes the check and reaches the
        // server.
        connector.setMaxSize(4);
        try {
            connector.sendToEOS("127.0.0.1", broken.getLocalPort(), "A4", "Q", "", "f.txt", "12345".getBytes());
            fail("too large content sent");
        } catch (IllegalArgumentException e) {
            assertEquals(0, accepted.size());
        }
        try {
            connector.sendToEOS("127.0.0.1", broken.getLocalPort(), "A4", "Q", "", "f.txt", "1234".getBytes());
            fail("a refused send succeeded");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("expected '0', received error 'error: queue closed'"));
        } finally {
            broken.close();
        }
        // Three accepted connections match maxRetries of 3, one per refused attempt.
        assertEquals(3, accepted.size());
        // read returns -1 only after the connector has closed its end. The 5-second timeout turns
        // a socket left open into a failure instead of a hang.
        for (Socket socket : accepted) { // each failed attempt closed its socket
            socket.setSoTimeout(5000);
            while (socket.getInputStream().read() != -1) {
                // what the attempt sent
            }
        }
    }

    @Test
    public void printingNeedsAKnownPrinterAndThePdfRenderer() throws Exception {
        PrintingReportDestination destination = new PrintingReportDestination();
        // The printer name is a template merged from the model at print time. An unknown name must
        // surface as a RuntimeException caused by IllegalArgumentException.
        destination.setPrinterName("${PRINTER}");
        destination.afterPropertiesSet();
        model.put("PRINTER", "no-such-printer");
        try {
            destination.handleReport("r", print(), model);
            fail("printed on an unknown printer");
        } catch (RuntimeException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
        PrintingReportDestination csv = new PrintingReportDestination();
        // Any renderer other than the PDF one must be rejected by afterPropertiesSet.
        csv.setReportRenderer(new NullRenderer());
        try {
            csv.afterPropertiesSet();
            fail("a renderer other than PDF was accepted");
        } catch (BeanInitializationException e) {
            // expected
        }
    }

    @Test
    public void nativeProcessRunsTheMergedCommandAndChecksItsExitCode() throws Exception {
        NativeProcessReportDestination destination = new NativeProcessReportDestination();
        destination.setReportRenderer(new NullRenderer());
        // With the model below, the merged command touches vendite.done in the temporary folder.
        destination.setCommand("touch ${DIR}/${REPORT}.done");
        destination.afterPropertiesSet();
        model.put("DIR", folder.getRoot().getPath());
        model.put("REPORT", "vendite");
        destination.handleReport("r", null, model);
        assertTrue(new File(folder.getRoot(), "vendite.done").exists());

        // false exits with 1. By default that is only logged. After setThrowOnAbnormal(true) the
        // cause's message must end with the command and its exit code.
        destination.setCommand("false");
        destination.handleReport("r", null, model); // only logged
        destination.setThrowOnAbnormal(true);
        try {
            destination.handleReport("r", null, model);
            fail("an abnormal exit passed");
        } catch (RuntimeException e) {
            assertTrue(e.getCause().getMessage().endsWith("'false': 1"));
        }

        // Attaches a writer to this class's log4j logger at DEBUG, so the process output logged
        // with the [std] prefix can be checked.
        java.io.StringWriter logged = new java.io.StringWriter();
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(NativeProcessReportDestination.class);
        org.apache.log4j.WriterAppender appender = new org.apache.log4j.WriterAppender(new org.apache.log4j.SimpleLayout(), logged);
        log.addAppender(appender);
        org.apache.log4j.Level level = log.getLevel();
        log.setLevel(org.apache.log4j.Level.DEBUG);
        try {
            destination.setCommand("echo ciao");
            destination.handleReport("r", null, model);
        } finally {
            log.removeAppender(appender);
            // Removing the appender and restoring the level keeps this test's logging setup away
            // from the others.
            log.setLevel(level);
        }
        assertTrue(logged.toString(), logged.toString().contains("[std]ciao"));
    }

    /**
     * If a pipe were left unread the command would block. The timeout turns that hang into a
     * failure.
     */
    @Test(timeout = 30000)
    public void nativeProcessReadsBothPipesOfAChattyCommand() throws Exception {
        NativeProcessReportDestination destination = new NativeProcessReportDestination();
        destination.setReportRenderer(new NullRenderer());
        destination.setThrowOnAbnormal(true);
        destination.afterPropertiesSet();
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(NativeProcessReportDestination.class);
        org.apache.log4j.Level level = log.getLevel();
        // Only ERROR and above reach the log during these runs, and finally restores the previous
        // level.
        log.setLevel(org.apache.log4j.Level.ERROR);
        try {
            // more than a pipe holds, on standard error before standard output closes
            destination.setCommand("dd if=/dev/zero of=/dev/stderr bs=1024 count=256");
            destination.handleReport("r", null, model);
            // and on standard output, with flushing off
            destination.setFlushStreamsToLog(false);
            // seq 1 100000 writes 588,895 bytes: 18 for 1 to 9, 270 for 10 to 99, 3,600, then
            // 45,000, then 540,000, and 7 for 100000.
            destination.setCommand("seq 1 100000");
            destination.handleReport("r", null, model);
        } finally {
            log.setLevel(level);
        }
    }

    @Test
    public void serializedNativeProcessesRunOneAtATime() throws Exception {
        final NativeProcessReportDestination destination = new NativeProcessReportDestination();
        destination.setReportRenderer(new NullRenderer());
        destination.setCommand("sleep 0.4");
        // Two serialized runs of 0.4 s take at least 0.8 s, while overlapping runs would finish in
        // about 0.4 s.
        destination.setSerializeAccesses(true);
        destination.afterPropertiesSet();
        Thread other = new Thread() {
            public void run() {
                // Uses its own model map so the two threads share no model.
                destination.handleReport("r", null, new HashMap<String, Object>());
            }
        };
        long start = System.currentTimeMillis();
        other.start();
        destination.handleReport("r", null, model);
        other.join();
        assertTrue(System.currentTimeMillis() - start >= 800);
    }

    @Test
    public void conditionalDestinationEvaluatesOverTheModel() throws Exception {
        final List<String> delivered = new ArrayList<String>();
        JasperReportDestination delegate = new JasperReportDestination() {
            public void handleReport(String reportName, JasperPrint print, Map<String, Object> model) {
                delivered.add(reportName);
            }

            public boolean isCritical() {
                return true;
            }
        };
        ConditionalDelegatingDestination destination = new ConditionalDelegatingDestination();
        destination.setDelegate(delegate);
        // The condition sees the report name, the JasperPrint and the model's entries, such as
        // MODE.
        destination.setCondition("REPORT_NAME.equals(\"vendite\") && JASPER_PRINT != null && MODE.equals(\"on\")");
        destination.afterPropertiesSet();
        model.put("MODE", "on");
        destination.handleReport("vendite", print(), model);
        destination.handleReport("resi", print(), model);
        assertEquals(java.util.Arrays.asList("vendite"), delivered);
        // The destination must report the delegate's critical flag.
        assertTrue(destination.isCritical());

        // With evaluation once, the result for vendite, the first report after the switch, is
        // reused, so resi is delivered too, as the expected list shows.
        destination.setOnlyPerformEvaluationOnce(true);
        destination.handleReport("vendite", print(), model);
        destination.handleReport("resi", print(), model);
        assertEquals(java.util.Arrays.asList("vendite", "vendite", "resi"), delivered);
    }

    @Test
    public void viewerOpensTheReportWindow() throws Exception {
        // Skips the test when no display is available.
        org.junit.Assume.assumeFalse("needs a display (Xvfb in .ci/run)", java.awt.GraphicsEnvironment.isHeadless());
        new ViewerReportDestination().handleReport("r", print(), model);
        java.awt.Frame viewer = null;
        for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
            // Looks for a visible JasperViewer among all the frames.
            if (frame instanceof net.sf.jasperreports.view.JasperViewer && frame.isVisible()) {
                viewer = frame;
            }
        }
        assertTrue("no viewer window", viewer != null);
        // closing the window disposes it and leaves the program running
        viewer.dispatchEvent(new java.awt.event.WindowEvent(viewer, java.awt.event.WindowEvent.WINDOW_CLOSING));
        // After WINDOW_CLOSING the frame must no longer be displayable, while this JVM keeps
        // running.
        assertTrue(!viewer.isDisplayable());
    }
}
