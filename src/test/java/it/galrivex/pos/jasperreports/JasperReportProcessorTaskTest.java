/*
 * Runs JasperReportProcessorTask against the report design at cfg/reports/store-hosts.jrxml, with
 * a source that gives one iteration and no data source, and with fake destinations that either
 * record what they receive in delivered or throw. The tests check that a report is produced only
 * when no data source is declared necessary, that destinations are handled in list order, that a
 * failing non-critical destination is passed over while a failing critical one stops the run, and
 * that Jasper properties are applied globally by afterPropertiesSet.
 */
package it.galrivex.pos.jasperreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.galrivex.commons.jasperreports.AbstractReportSourceSupport;
import it.galrivex.commons.jasperreports.JasperReportDestination;
import it.galrivex.pos.stores.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRProperties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class JasperReportProcessorTaskTest {

    private final List<String> delivered = new ArrayList<String>();
    private final JasperReportProcessorTask task = new JasperReportProcessorTask();
    private final Store store = new Store();

    /** A source of the shipped design with one iteration and no data source. */
    private static class NoDataSource extends AbstractReportSourceSupport {
        NoDataSource() {
            setReportSource(new FileSystemResource("cfg/reports/store-hosts.jrxml"));
        }

        @Override
        public List<Map<String, Object>> getIterationParameters(Map<String, Object> customProperties) {
            // Returns a single iteration whose parameters are the custom properties themselves, in
            // a new mutable list.
            return new ArrayList<Map<String, Object>>(Arrays.asList(customProperties));
        }

        public JRDataSource getJRDataSource(Map<String, Object> customProperties) {
            return null;
        }
    }

    /**
     * Records "name:reportName" when the report is handled, or throws when fails is set; critical
     * is what isCritical reports.
     */
    private JasperReportDestination destination(final String name, final boolean critical, final boolean fails) {
        return new JasperReportDestination() {
            public void handleReport(String reportName, JasperPrint print, Map<String, Object> model) {
                if (fails) {
                    throw new IllegalStateException(name + " failed");
                }
                delivered.add(name + ":" + reportName);
            }

            public boolean isCritical() {
                return critical;
            }
        };
    }

    @Before
    public void setUp() {
        store.setSigla("JEN");
        store.setNomeNeg("Jenner");
        task.setStore(store);
        task.setProperties(new HashMap<String, Object>());
        task.setJasperReportSource(new NoDataSource());
    }

    @Test
    public void withoutDataSourceTheReportIsMadeOnlyWhenNoDataSourceNeeded() throws Exception {
        task.setJasperReportDestinations(Arrays.asList(destination("a", true, false)));
        // With no data source and the default setting, run produces no report, so nothing is
        // delivered.
        task.run();
        assertEquals(0, delivered.size());
        task.setNoDataSourceNeeded(true);
        task.run();
        // "report" is the report name the task passes to its destinations, as this expected entry
        // shows.
        assertEquals(Arrays.asList("a:report"), delivered);
    }

    @Test
    public void nonCriticalFailureIsLoggedAndCriticalFailureStopsTheReports() throws Exception {
        task.setNoDataSourceNeeded(true);
        // a fails but is not critical, so b still receives the report. c is critical and fails,
        // which ends the run before d is reached.
        task.setJasperReportDestinations(Arrays.asList(destination("a", false, true), destination("b", false, false),
            destination("c", true, true), destination("d", false, false)));
        try {
            task.run();
            fail("a critical destination failed silently");
        } catch (RuntimeException e) {
            // The destination's exception reaches the caller wrapped in a RuntimeException.
            assertEquals(IllegalStateException.class, e.getCause().getClass());
        }
        assertEquals(Arrays.asList("b:report"), delivered);
    }

    @Test
    public void jasperReportPropertiesAreApplied() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("net.sf.jasperreports.test.property", "applied");
        task.setJasperReportProperties(properties);
        task.setJasperReportDestinations(new ArrayList<JasperReportDestination>());
        // The properties are applied in afterPropertiesSet and become visible through
        // JRProperties, which is process-wide state that outlasts this test.
        task.afterPropertiesSet();
        assertEquals("applied", JRProperties.getProperty("net.sf.jasperreports.test.property"));
    }
}
