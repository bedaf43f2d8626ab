/*
 * Fills JasperReports prints from each configured report source and hands every print to all
 * configured destinations, once per store run. onRun passes the task's store to
 * processReportsForStore, which walks the sources in list order. Each source is first checked
 * against the ':'-separated disabled list in the shared properties map, then asked for a list of
 * iteration parameter maps, and each map drives one fill. afterPropertiesSet must run first: it
 * checks that sources and destinations are set and copies any extra engine settings into the
 * global JRProperties.
 */
package it.galrivex.pos.jasperreports;

import it.galrivex.commons.jasperreports.JasperReportDestination;
import it.galrivex.commons.jasperreports.JasperReportSource;
import it.galrivex.commons.util.ParamUtils;
import it.galrivex.pos.stores.Store;
import it.galrivex.pos.stores.StoreTaskSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * the jasper-reports task.
 * 
 */
public class JasperReportProcessorTask extends StoreTaskSupport implements InitializingBean {

    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Every print goes to each of these in list order; a failing destination whose isCritical is
     * true aborts the remaining ones.
     */
    private List<JasperReportDestination> jasperReportDestinations;
    private List<JasperReportSource> jasperReportSources;

    /**
     * When true, an iteration whose source returns no data source is filled from parameters alone;
     * when false, that iteration yields no print and is skipped.
     */
    private boolean noDataSourceNeeded;
    
    /**
     * Optional engine settings copied once into the static JRProperties by afterPropertiesSet, so
     * they apply to the whole JVM, not just this task.
     */
    private Properties jasperReportProperties;

    /**
     * Key in the shared properties map whose String value lists disabled report names separated by
     * ':'.
     */
    public static final String DISABLED_REPORTS_PARAM_NAME= "DISABLED_REPORTS";
    
    @Override
    protected void onRun() {
        processReportsForStore(store);
    }

    /**
     * Public entry that works with any store passed in; sources run one after another, and an
     * exception from one stops the remaining ones.
     */
    public void processReportsForStore(Store store) {
        for (JasperReportSource jasperReportSource: jasperReportSources) {
            processReportForStore(store, jasperReportSource);
        }
    }

    /**
     * The store is put into the shared properties map under STORE before the disabled check, so it
     * is set even for skipped reports; the same map is then the model given to the source.
     */
    public void processReportForStore(Store store,
        JasperReportSource jasperReportSource) {

        // make store available to invoked components through the $properties$
        properties.put("STORE", store);

        String reportName= jasperReportSource.getReportName();
        if (isDisabled(reportName)) {
            if (log.isInfoEnabled()) {
                log.info("skipping disabled report '" + reportName + "'");
            }
            return;
        }
        
        processReport(jasperReportSource, properties);
    }

    /**
     * Exact, case-sensitive match against each ':'-separated name: with 'daily:weekly', 'weekly'
     * is disabled but 'week' is not. With no value under the key, nothing is disabled.
     */
    protected boolean isDisabled(String reportName) {
        String disabledReports= (String)properties.get(DISABLED_REPORTS_PARAM_NAME);
        if (disabledReports!=null) {
            List disabledReportNames= Arrays.asList(StringUtils.delimitedListToStringArray(disabledReports, ":"));
            return disabledReportNames.contains(reportName);
        }
        return false;
    }

    protected void processReport(JasperReportSource jasperReportSource, Map<String, Object> model) {
        try {

            if (log.isDebugEnabled()) {
                log.debug("starting report processing for source '" + jasperReportSource + "' ");
            }

            // compute iteration properties
            List<Map<String,Object>> iterations= jasperReportSource.getIterationParameters(model);
            // This only logs; with an empty list the loop below does no work.
            if (ParamUtils.isEmpty(iterations)) {
                if (log.isInfoEnabled()) {
                    log.info("no iterations returned for source '" + jasperReportSource + "': skipping process");
                }
            }

            // generate and dispatch report to destination iteratively
            for (Map<String, Object> iterationProperties: iterations) {
                // Each iteration map serves both as fill parameters and as the properties given to
                // destinations; a null print means no data source was found while
                // noDataSourceNeeded is false.
                JasperPrint print= prepareReport(jasperReportSource, iterationProperties);
                if (print!=null) {
                    String reportName= jasperReportSource.getReportName();
                    dispatchReport(reportName, print, iterationProperties);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("no report detail returned for properties '" + iterationProperties + "', skipping process");
                    }
                    continue;
                }
            }

            if (log.isInfoEnabled()) {
                log.info("report generation processing for source '" + jasperReportSource + "' ended");
            }

        } catch (RuntimeException re) {
            // Unchecked exceptions, including those from critical destinations, pass through
            // unchanged; only checked ones such as JRException or IOException are wrapped with the
            // source named in the message.
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("unexpected error when dealing with report processing source '" + jasperReportSource + "': " + e.getMessage(), e);
        }
    }

    protected JasperPrint prepareReport(JasperReportSource jasperReportSource,
        Map<String,Object> properties) throws JRException, IOException {

        if (log.isDebugEnabled()) {
            log.debug("preparing report from source '" + jasperReportSource + "' with properties '" + properties + "'");
        }

        final JasperReport report = jasperReportSource.getReport();

        JRDataSource dataSource= jasperReportSource.getJRDataSource(properties);
        JasperPrint print= null;
        if (dataSource!=null) {
            if (log.isDebugEnabled()) {
                log.debug("filling report with found datasource");
            }
            print= JasperFillManager.fillReport(report, properties, dataSource);
        } else { // no data source found
            if (noDataSourceNeeded) {
                if (log.isDebugEnabled()) {
                    log.debug("null data source found: generating report from parameters only");
                }
                print= JasperFillManager.fillReport(report, properties);
            }
        }

        return print;
    }

    protected void dispatchReport(String reportName, JasperPrint print,
        Map<String,Object> properties) {

        // Each destination has its own try, so a non-critical failure is logged and the next
        // destination still receives the print.
        for (JasperReportDestination reportDestination: jasperReportDestinations) {
            try {
                reportDestination.handleReport(reportName, print, properties);
            } catch (Exception e) {
                if (reportDestination.isCritical()) {
                    throw new RuntimeException("unexpected error in critical report destination: '" + reportDestination + "': " + e.getMessage(), e);
                } else {
                    log.error("error when sending report to destination '" + reportDestination + "'", e);
                }
            }
        }
    }

    public void setJasperReportDestinations(List<JasperReportDestination> jasperReportDestinations) {
        this.jasperReportDestinations= jasperReportDestinations;
    }

    /**
     * Replaces the whole source list with a one-element list, so whichever of this and
     * setJasperReportSources is called last wins.
     */
    public void setJasperReportSource(final JasperReportSource jasperReportSource) {
        this.jasperReportSources= new ArrayList<JasperReportSource>() {{
            add(jasperReportSource);
        }};
    }

    public void setJasperReportSources(List<JasperReportSource> jasperReportSources) {
        this.jasperReportSources= jasperReportSources;
    }

    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() throws Exception {
        // Both lists are required; the loops in processReportsForStore and dispatchReport iterate
        // them directly.
        Assert.notNull(jasperReportDestinations, "no report destinations set");
        Assert.notNull(jasperReportSources, "no report sources set");

        if (jasperReportProperties!=null) {
            Set<Object> keys= jasperReportProperties.keySet();
            for (Object key: keys) {
                String propertyName= (String)key;
                String propertyValue= jasperReportProperties.getProperty(propertyName);
                if (log.isDebugEnabled()) {
                    log.debug("applying jasper report property with name '" + propertyName + "' and value '" + propertyValue + "'");
                }
                JRProperties.setProperty(propertyName, propertyValue);
            }
        }
    }

    public void setNoDataSourceNeeded(boolean noDataSourceNeeded) {
        this.noDataSourceNeeded= noDataSourceNeeded;
    }

    public void setJasperReportProperties(Properties jasperReportProperties) {
        this.jasperReportProperties= jasperReportProperties;
    }

    @Override
    public String toString() {
        return "JasperReportProcessorTask{}";
    }
}
