/*
 * Runs StoreTaskExecutor.main in this JVM against a recording context and checks which stores ran.
 * It does this through RecordingStoreTask's static maps and RecordingLifecycleHandler.last. Cases
 * that check the exit status and console output start the program in a child JVM instead. setUp
 * makes a fresh database and empties the static maps, since both outlive a single run.
 */
package it.galrivex.pos.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The store-executor program, run through its main as ./store-executor runs it. */
public class StoreTaskExecutorTest {

    /**
     * Holds the executor beans chosen with -e below: recording, plain and delegating.
     */
    private static final String CONTEXT = "src/test/resources/recording-applicationContext.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TestDatabase.create();
        // The maps are static and outlive each run, so they are emptied to keep one test's stores
        // out of the next.
        RecordingStoreTask.RUNS.clear();
        RecordingStoreTask.THREADS.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("app.name");
        System.clearProperty("output.dir");
    }

    private static void run(String... args) {
        StoreTaskExecutor.main(args);
    }

    private static void assertRanOn(String... siglas) {
        assertEquals(new HashSet<String>(Arrays.asList(siglas)), RecordingStoreTask.RUNS.keySet());
    }

    @Test
    public void defaultAppWritesOnePdfPerActiveStoreListingItsHosts() throws Exception {
        // The default app writes under output.dir: one folder per active store, each with a single
        // file.
        System.setProperty("output.dir", folder.getRoot().getPath());
        run("-r");
        assertEquals(1, new File(folder.getRoot(), "JEN").list().length);
        assertEquals(1, new File(folder.getRoot(), "AGO").list().length);
        assertEquals(new HashSet<String>(Arrays.asList("JEN", "AGO")), new HashSet<String>(Arrays.asList(folder.getRoot().list())));
    }

    @Test
    public void disabledReportIsSkipped() {
        System.setProperty("output.dir", folder.getRoot().getPath());
        // Naming store-hosts in DISABLED_REPORTS makes the default app write nothing at all.
        run("-r", "-p", "DISABLED_REPORTS=other:store-hosts");
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void runReachesEveryActiveSupermarketOnly() {
        // Only the active supermarkets run, and the lifecycle handler is told about shutdown.
        run("-r", "-a", CONTEXT, "-e", "recording");
        assertRanOn("JEN", "AGO");
        assertTrue(RecordingLifecycleHandler.last.shutdown);
    }

    @Test
    public void storesSocietiesAndExclusionsNarrowTheRun() {
        // OLD is not active, so only JEN runs, and naming stores sets SPECIFIED_STORE_MODE in the
        // task properties.
        run("-r", "-a", CONTEXT, "-e", "recording", "-n", "JEN,OLD");
        assertRanOn("JEN");
        assertEquals(Boolean.TRUE, RecordingStoreTask.RUNS.get("JEN").get("SPECIFIED_STORE_MODE"));
        RecordingStoreTask.RUNS.clear();
        // -s narrows to society 2 and -x drops the named store; RUNS is cleared in between so each
        // run is checked on its own.
        run("-r", "-a", CONTEXT, "-e", "recording", "-s", "2");
        assertRanOn("AGO");
        RecordingStoreTask.RUNS.clear();
        run("-r", "-a", CONTEXT, "-e", "recording", "-x", "AGO");
        assertRanOn("JEN");
    }

    @Test
    public void propertiesReachEveryTask() {
        // Pairs are separated by ';' and split at the first '=' only, so K2 keeps the value "a=b".
        // DATE is added by the executor.
        run("-r", "-a", CONTEXT, "-e", "recording", "-p", "K=V;K2=a=b");
        assertEquals("V", RecordingStoreTask.RUNS.get("JEN").get("K"));
        assertEquals("a=b", RecordingStoreTask.RUNS.get("AGO").get("K2"));
        assertNotNull(RecordingStoreTask.RUNS.get("AGO").get("DATE"));
    }

    @Test
    public void failingTaskIsReportedAndOthersGoOn() {
        // FAIL=JEN makes the recording task throw for JEN. AGO still runs and is recorded as the
        // only success.
        run("-r", "-a", CONTEXT, "-e", "recording", "-p", "FAIL=JEN");
        assertRanOn("JEN", "AGO");
        RecordingLifecycleHandler handler = RecordingLifecycleHandler.last;
        assertEquals(1, handler.unsuccessfulCompletions.size());
        assertTrue(handler.unsuccessfulCompletions.values().iterator().next() instanceof IllegalStateException);
        assertEquals("AGO", handler.successfulCompletions.get(0).getStore().getSigla());
    }

    @Test
    public void appNamePicksItsContext() {
        System.setProperty("app.name", "../src/test/resources/recording");
        // Without -a, app.name alone selects the recording context.
        run("-r", "-e", "recording");
        assertRanOn("JEN", "AGO");
    }

    @Test
    public void logConfigIsRead() {
        // The file given with -l defines an appender named "test"; the run after it uses no -l.
        run("-r", "-a", CONTEXT, "-e", "recording", "-l", "src/test/resources/test-log4j.properties");
        assertNotNull(Logger.getRootLogger().getAppender("test"));
        run("-r", "-a", CONTEXT, "-e", "recording");
    }

    @Test
    public void storeTaskClassRunsInTheContext() {
        // -c names a task class run inside the plain executor; the run with -s 1,2 and the run
        // without it both reach JEN and AGO.
        run("-r", "-a", CONTEXT, "-e", "plain", "-c", RecordingStoreTask.class.getName(), "-s", "1,2");
        assertRanOn("JEN", "AGO");
        RecordingStoreTask.RUNS.clear();
        run("-r", "-a", CONTEXT, "-e", "plain", "-c", RecordingStoreTask.class.getName());
        assertRanOn("JEN", "AGO");
    }

    @Test
    public void conditionalTaskInsideDelegatingTask() {
        // ONLY=AGO lets the conditional task inside the delegating one run for AGO alone.
        run("-r", "-a", CONTEXT, "-e", "delegating", "-p", "ONLY=AGO");
        assertRanOn("AGO");
    }

    @Test
    public void directModeRunsTheNamedStoresWithTheGivenThreadsAndEnds() throws Exception {
        // Direct mode takes the stores from -n as given, runs them on a single pool thread because
        // of -t 1, and exits with 0. The "\A" delimiter reads the whole output in one token.
        Process process = start("-r", "-d", "-t", "1", "-c", PrintingStoreTask.class.getName(), "-n", "A,B,C");
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(0, process.waitFor());
        assertTrue(out, out.contains("ran A on pool-1-thread-1") && out.contains("ran B on pool-1-thread-1") && out.contains("ran C on pool-1-thread-1"));
    }

    @Test
    public void storesAndExclusionsTogetherAreRefused() throws Exception {
        // Combining -n with -x ends with status 1 and a message naming both options.
        Process process = start("-r", "-a", CONTEXT, "-e", "recording", "-n", "JEN", "-x", "AGO");
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, process.waitFor());
        assertTrue(out.contains("'-n'") && out.contains("'-x'"));
    }

    @Test
    public void withoutRunTheUsageIsPrinted() throws Exception {
        // With no arguments, the usage is printed, the status is 1 and processing never runs.
        Process process = start();
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, process.waitFor());
        assertTrue(out.contains("Usage:"));
        assertFalse(out.contains("store task executor processing completed"));
    }

    /** Starts the program in its own JVM, as the launcher does. */
    private static Process start(String... args) throws Exception {
        // The child uses the same java binary and classpath. Its db.url names a separate in-memory
        // database that is created in the child JVM, since an in-memory database here is not
        // visible there.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        java.util.List<String> command = new java.util.ArrayList<String>(Arrays.asList(java,
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Ddb.url=jdbc:derby:memory:child;create=true",
            "-cp", System.getProperty("java.class.path"), StoreTaskExecutor.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so the caller's single read sees all output.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A user's task class for the direct mode: prints the store and thread. */
    public static class PrintingStoreTask extends StoreTaskSupport {
        @Override
        protected void onRun() {
            // Printed so that the parent test can read the store and thread from the child's
            // output.
            System.out.println("ran " + store.getSigla() + " on " + Thread.currentThread().getName());
        }
    }
}
