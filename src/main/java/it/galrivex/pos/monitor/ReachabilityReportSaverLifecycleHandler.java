/*
 * Writes every reachability result collected by the tasks that completed successfully into the
 * database in one JDBC batch at shutdown. A lazy cursor walks task by task and report by report,
 * feeding one row per report to the statement built from updateQuery, whose six parameters must
 * be, in order, check time, host name, reachable flag, elapsed milliseconds, message and retry
 * count. Each successful completion must be a HostPingerStoreTask, or the cast fails.
 */
package it.galrivex.pos.monitor;

import it.galrivex.pos.stores.LifecycleHandlerSupport;
import it.galrivex.pos.stores.StoreTask;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.InterruptibleBatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class ReachabilityReportSaverLifecycleHandler extends LifecycleHandlerSupport {

    private JdbcTemplate template;
    private String updateQuery;

    @Override
    public void onShutdown() {
        
        final Iterator<StoreTask> storeTaskIterator= successfulCompletions.iterator();
        
        // With no successful tasks, no batch is started at all.
        if (storeTaskIterator.hasNext()) {
            template.batchUpdate(updateQuery, new InterruptibleBatchPreparedStatementSetter() {

                private ReachabilityReport last;
                private Iterator<ReachabilityReport> currentStoreReports;

                @Override
                public boolean isBatchExhausted(int i) {
                    // JdbcTemplate calls this after setValues for the same index and stops before
                    // adding that row, so the final call that finds no report adds nothing.
                    return last==null; // when advance() leaves no current report, there are no more data to import
                }

                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    advance();
                    if (last!=null) {
                        
                        Date date= last.getDate();
                        ps.setTimestamp(1, new Timestamp(date.getTime()));
                        
                        String hostName= last.getHostName();
                        // Host name and message are cut to at most 50 characters; a 64-character
                        // host name keeps its first 50.
                        ps.setString(2, hostName.substring(0, Math.min(hostName.length(), 50)));
                        
                        ps.setBoolean(3, last.isReachable());
                        
                        ps.setLong(4, last.getElapsed());
                        
                        String message= last.getMessage();
                        ps.setString(5, message.substring(0, Math.min(message.length(), 50)));
                        
                        int retries= last.getRetries();
                        ps.setInt(6, retries);
                    }
                }

                @Override
                public int getBatchSize() {
                    // No fixed size; the batch ends only through isBatchExhausted.
                    return Integer.MAX_VALUE;
                }

                public void advance() {
                    // skip stores without reports
                    while (currentStoreReports==null || !currentStoreReports.hasNext()) {
                        if (storeTaskIterator.hasNext()) {
                            
                            HostPingerStoreTask storeTask = (HostPingerStoreTask)storeTaskIterator.next();
                            List<ReachabilityReport> reports= storeTask.getReachabilityReports();

                            currentStoreReports= reports.iterator();
                        } else {
                            last= null;
                            break;
                        }
                    }
                    if (currentStoreReports.hasNext()) {
                        last = currentStoreReports.next();
                    } else {
                        last = null;
                    }
                }
            });
        }
    }

    @Required
    public void setDataSource(DataSource dataSource) {
        template= new JdbcTemplate(dataSource);
    }
    
    @Required
    public void setUpdateQuery(String updateQuery) {
        this.updateQuery= updateQuery;
    }

}
