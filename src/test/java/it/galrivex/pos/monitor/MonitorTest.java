/*
 * Tests the host-reachability monitor end to end and in parts: pinger tasks that read a store's
 * hosts from the database and try each one, the activity report built from their results, the
 * saver that writes results as rows, and the whole monitor app run through the executor's main
 * with GreenMail receiving its mail. setUp gives every test a new in-memory database and points
 * mail.port at GreenMail. The run helper wires a task with a store, empty properties, the data
 * source, the host query and a retry limit, then runs it on the calling thread.
 */
package it.galrivex.pos.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.galrivex.pos.stores.StoreTaskExecutor;
import it.galrivex.pos.stores.Store;
import it.galrivex.pos.stores.TestDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MonitorTest {

    /**
     * GreenMail starts an SMTP server for each test, so the received-message counts below start at
     * zero in every test.
     */
    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    private DataSource dataSource;

    @Before
    public void setUp() {
        // Each call makes a new numbered database, so rows saved by one test never appear in
        // another.
        dataSource = TestDatabase.create();
        // Configuration that reads mail.port then sends to GreenMail rather than to a real server.
        System.setProperty("mail.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so that later test classes in the same JVM do not inherit the GreenMail port.
        System.clearProperty("mail.port");
    }

    /**
     * Generic so the caller gets back the concrete task type, as the native test needs for
     * resolvePingId.
     */
    private <T extends HostPingerStoreTask> T run(T task, String sigla, int maxRetries) {
        Store store = new Store();
        store.setSigla(sigla);
        task.setStore(store);
        task.setProperties(new HashMap<String, Object>());
        task.setDataSource(dataSource);
        task.setResolveHostNamesQuery("select HOST from FIDPUBLIC.HOST_NEGOZI where SIGLA = ? and (DATA_FINE is null or DATA_FINE >= ?) order by HOST");
        task.setMaxRetries(maxRetries);
        task.run();
        return task;
    }

    @Test
    public void monitorAppSavesEveryHostAndMailsTheFailingOne() throws Exception {
        // Runs the monitor context as the launcher would; it reaches the fresh database through
        // the db.url set in setUp.
        StoreTaskExecutor.main(new String[] {"-r", "-a", "cfg/monitor-applicationContext.xml"});
        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList("select HOST, RAGGIUNGIBILE from FIDPUBLIC.RAGGIUNGIBILITA order by HOST");
        // Four rows ordered by HOST put "unknown.invalid" last, unreachable, while the first host
        // was reached.
        assertEquals(4, rows.size());
        assertEquals("unknown.invalid", rows.get(3).get("HOST"));
        assertEquals(Boolean.FALSE, rows.get(3).get("RAGGIUNGIBILE"));
        assertEquals(Boolean.TRUE, rows.get(0).get("RAGGIUNGIBILE"));
        // Exactly one mail, listing only the failing host, since successes are left out of the
        // report by default.
        assertEquals(1, smtp.getReceivedMessages().length);
        String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
        assertTrue(body, body.contains("host unknown.invalid *non* raggiungibile"));
        assertFalse(body, body.contains("host localhost"));
    }

    @Test
    public void javaPingerReachesLoopbackAndRetriesAnUnresolvableName() {
        // AGO with three retries: loopback answers on its first try (retries 1), while the
        // unresolvable name is tried all three times and its message starts with the exception's
        // class name.
        List<ReachabilityReport> reports = run(new HostPingerStoreTask(), "AGO", 3).getReachabilityReports();
        assertEquals("127.0.0.1", reports.get(0).getHostName());
        assertTrue(reports.get(0).isReachable());
        assertEquals(1, reports.get(0).getRetries());
        assertFalse(reports.get(1).isReachable());
        assertEquals(3, reports.get(1).getRetries());
        assertTrue(reports.get(1).getMessage().startsWith("java.net.UnknownHostException:"));
        // JEN's second host is reachable with a single try.
        assertTrue(run(new HostPingerStoreTask(), "JEN", 1).getReachabilityReports().get(1).isReachable());
    }

    @Test
    public void nativePingerReachesLoopbackAndReportsAnUnresolvableName() {
        NativeHostPingerStoreTask task = run(new NativeHostPingerStoreTask(), "AGO", 2);
        List<ReachabilityReport> reports = task.getReachabilityReports();
        assertTrue(reports.get(0).isReachable());
        assertFalse(reports.get(1).isReachable());
        assertEquals(2, reports.get(1).getRetries());
        assertTrue(reports.get(1).getMessage().startsWith("java.net.UnknownHostException:"));
        // Worked example: "AGO".hashCode() is 65*961 + 71*31 + 79 = 64745, which is below 65536,
        // so the id is 64745.
        assertEquals("AGO".hashCode() % 65536, task.resolvePingId());
        assertTrue(run(new NativeHostPingerStoreTask(), "JEN", 1).getReachabilityReports().get(1).isReachable());
    }

    @Test
    public void activityReportListsFailuresAndSuccessesOnlyWhenAsked() {
        HostPingerStoreTask task = run(new HostPingerStoreTask(), "AGO", 1);
        // With successes off, only AGO's failing host gives a line, and it names the exception as
        // its cause.
        assertEquals(1, task.getActivityReport().split("\n").length);
        assertTrue(task.getActivityReport().startsWith("host unknown.invalid *non* raggiungibile"));
        assertTrue(task.getActivityReport().contains("a causa di java.net.UnknownHostException"));
        task.setReportSuccesses(true);
        // Once successes are on, loopback comes first. A host reached on its first try gets no
        // "tentativi" count.
        assertTrue(task.getActivityReport().startsWith("host 127.0.0.1 raggiungibile in "));
        assertFalse(task.getActivityReport().contains("tentativi"));

        // ping is overridden per attempt: the first call returns unreachable (++tries is 1) and
        // every later call reachable, always with a duration of 3.
        HostPingerStoreTask secondTry = new HostPingerStoreTask() {
            private int tries;

            @Override
            protected ReachabilityReport ping(String hostName) {
                return new ReachabilityReport(store.getSigla(), hostName, new Date(), ++tries > 1, 3, SUCCESS);
            }
        };
        secondTry.setReportSuccesses(true);
        // JEN's first host therefore succeeds on its second attempt, giving "dopo 2 tentativi".
        // Splitting on the lookbehind keeps the trailing newline in each piece.
        assertEquals("host 127.0.0.1 raggiungibile in 3ms dopo 2 tentativi\n", run(secondTry, "JEN", 3).getActivityReport().split("(?<=\n)")[0]);
    }

    @Test
    public void saverWritesOneRowPerReportOfTheCompletedTasksOnly() {
        ReachabilityReportSaverLifecycleHandler saver = new ReachabilityReportSaverLifecycleHandler();
        saver.setDataSource(dataSource);
        saver.setUpdateQuery("insert into FIDPUBLIC.RAGGIUNGIBILITA (DATA, HOST, RAGGIUNGIBILE, DURATA, MESSAGGIO, TENTATIVI) values (?, ?, ?, ?, ?, ?)");
        // Shutdown with no completed tasks must not run an empty batch.
        saver.onShutdown(); // nothing completed: no batch

        // 58 characters long, so it exceeds the 50-character columns and shows truncation.
        String longName = "h234567890123456789012345678901234567890123456789012345678";
        HostPingerStoreTask empty = new HostPingerStoreTask();
        HostPingerStoreTask done = new HostPingerStoreTask();
        done.getReachabilityReports().add(new ReachabilityReport("JEN", longName, new Date(), true, 5, "success"));
        done.getReachabilityReports().add(new ReachabilityReport("JEN", "b", new Date(), false, 7, longName));
        HostPingerStoreTask failed = new HostPingerStoreTask();
        failed.getReachabilityReports().add(new ReachabilityReport("AGO", "c", new Date(), true, 1, "success"));
        // The empty task adds no rows and the failed task's report is ignored, so only the two
        // reports of done are written.
        saver.onSingleSuccessfulCompletion(null, empty);
        saver.onSingleSuccessfulCompletion(null, done);
        saver.onSingleError(null, failed, new RuntimeException());
        saver.onShutdown();

        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList("select * from FIDPUBLIC.RAGGIUNGIBILITA order by HOST");
        assertEquals(2, rows.size());
        // Ordered by HOST, "b" comes before "h…": row 0 holds b with the truncated long message
        // and duration 7, and row 1 holds the truncated long host name.
        assertEquals(longName.substring(0, 50), rows.get(1).get("HOST"));
        assertEquals(longName.substring(0, 50), rows.get(0).get("MESSAGGIO"));
        assertEquals(7L, rows.get(0).get("DURATA"));
    }
}
