/*
 * Checks whether each host listed for a store answers within a timeout, keeps one result per host
 * and renders the results as a text activity report. onRun fetches host names with a SQL query
 * bound to the store code and the current time, pings each host up to maxRetries times and appends
 * the final ReachabilityReport, with its attempt count, to a list that grows across runs.
 * getActivityReport turns that list into lines through the success and failure templates, and a
 * lifecycle handler reads the same list to store it. A data source and the host query must be set.
 */
package it.galrivex.pos.monitor;

import it.galrivex.commons.util.SpringJDBCUtils;
import it.galrivex.pos.stores.ReportingStoreTask;
import it.galrivex.pos.stores.StoreTaskSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class HostPingerStoreTask extends StoreTaskSupport implements ReportingStoreTask {

    protected final Logger log = Logger.getLogger(getClass());
    
    /**
     * Milliseconds passed to InetAddress.isReachable.
     */
    private static final int DEFAULT_REACHABILITY_TIMEOUT= 500;
    
    private List<ReachabilityReport> reachabilityReports= new ArrayList<ReachabilityReport>();
    
    protected int timeout= DEFAULT_REACHABILITY_TIMEOUT;
    
    private SimpleJdbcTemplate template;
    protected static final String SUCCESS= "success";
    protected static final String FAILURE= "failure";
    
    private String resolveHostNamesQuery;
    private boolean reportSuccesses;
    /**
     * Templates with ${...} placeholders and <#if> blocks, filled by merge from a
     * ReachabilityReport's hostName, elapsed, retries and message; the failure text shows the
     * message only when it is an exception description rather than success or failure.
     */
    private String successReport= "host ${hostName} raggiungibile in ${elapsed}ms<#if (retries > 1)> dopo ${retries} tentativi</#if>";
    private String failureReport= "host ${hostName} *non* raggiungibile in ${elapsed}ms <#if message?exists && message!='success' && message!='failure'>a causa di ${message}</#if>";

    /**
     * Attempts per host; 0 and 1 both give a single attempt, since the loop body runs before the
     * test.
     */
    private int maxRetries= 1;
    
    @Override
    protected void onRun() {
        List<String> hostNames = resolveHostNames();
        for (String hostName: hostNames) {

            
            if (log.isTraceEnabled())
                log.trace("checking reachability for host '" + hostName + "'");
            
            int retries= 0;
            ReachabilityReport result;
            // Stops at the first reachable result or after maxRetries attempts: with maxRetries 3
            // and a host that never answers, three pings run and retries ends at 3.
            do {
                retries++;
                if (log.isTraceEnabled() && retries>1) {
                    log.trace("retrying host '" + hostName + "' for the " + retries + " time");
                }
                result = ping(hostName);
            } while (!result.isReachable() && retries < maxRetries);
            result.setRetries(retries);
            
            reachabilityReports.add(result);
            
            String message= result.getMessage();
            // Only exception descriptions are appended, prefixed with ':'.
            String messageAddition= (!message.equals(SUCCESS) && !message.equals(FAILURE)) ? (":"+message) : "";
            if (log.isDebugEnabled())
                log.debug("host reachability status for host '" + hostName + "' is '" + result.isReachable() + "', " + result.getElapsed() + "ms, " + retries + " retries " + messageAddition);

        }
    }

    protected ReachabilityReport ping(String hostName) {
        ReachabilityReport result;

        boolean reachable= false;
        long elapsed= 0;
        String message;
        try {
            
            InetAddress address = InetAddress.getByName(hostName);
            
            long start= System.currentTimeMillis();
            reachable= address.isReachable(timeout);
            elapsed= System.currentTimeMillis()-start;
        
            message= reachable ? SUCCESS : FAILURE;
        
        } catch (IOException e) {
            message= e.getClass().getName() + ":" + e.getMessage();
            log.error("error while checking host reachability for host '" + hostName + "': " + message);
        }
        
        // save
        result = new ReachabilityReport(
                store.getSigla(), hostName, 
                new Date(), reachable, elapsed, message);
        
        return result;
    }

    protected List<String> resolveHostNames() {
        String mergedQuery= merge(resolveHostNamesQuery, properties);
        // The merged query must take two positional parameters, the store code and then the
        // current date, and return one string column of host names.
        List<String> hostNames= template.query(mergedQuery, SpringJDBCUtils.STRING_MAPPER, store.getSigla(), new Date());
        return hostNames;
    }

    public List<ReachabilityReport> getReachabilityReports() {
        return reachabilityReports;
    }
    
    @Required
    public void setDataSource(DataSource dataSource) {
        template = new SimpleJdbcTemplate(dataSource);
    }

    @Required
    public void setResolveHostNamesQuery(String resolveHostNamesQuery) {
        this.resolveHostNamesQuery= resolveHostNamesQuery;
    }

    public String getActivityReport() {
        StringBuilder activityReport= new StringBuilder();
        for (ReachabilityReport reachabilityReport: reachabilityReports) {
            // Successes are written only when reportSuccesses is set, failures always; each entry
            // ends with a newline, and with no results the report is an empty string.
            if (reachabilityReport.isReachable() && reportSuccesses) {
                String mergedReport= merge(successReport, reachabilityReport);
                activityReport.append(mergedReport).append("\n");
            } else if (!reachabilityReport.isReachable()) {
                String mergedReport= merge(failureReport, reachabilityReport);
                activityReport.append(mergedReport).append("\n");
            }
        }
        return activityReport.toString();
    }

    public void setReportSuccesses(boolean reportSuccesses) {
        this.reportSuccesses= reportSuccesses;
    }

    public void setTimeout(int timeout) {
        this.timeout= timeout;
    }

    public void setSuccessReport(String successReport) {
        this.successReport= successReport;
    }

    public void setFailureReport(String failureReport) {
        this.failureReport= failureReport;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries= maxRetries;
    }
}
