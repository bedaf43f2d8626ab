/*
 * Holds the outcome of one host check for one store: the store code, host, check time, whether it
 * answered, elapsed milliseconds and a message. All fields but retries are fixed at construction;
 * retries stays 0 until the pinger sets the attempt count after its retry loop.
 */
package it.galrivex.pos.monitor;

import java.util.Date;

public class ReachabilityReport {

    private String sigla;
    private String hostName;
    private Date date;
    private boolean reachable;
    private long elapsed;
    private String message;
    private int retries;
    
    public ReachabilityReport(String sigla, String hostName, Date date, boolean reachable, long elapsed, String message) {
        this.sigla= sigla;
        this.hostName = hostName;
        this.date = date;
        this.reachable = reachable;
        this.elapsed= elapsed;
        this.message= message;
    }

    public String getHostName() {
        return hostName;
    }

    public Date getDate() {
        return date;
    }

    public boolean isReachable() {
        return reachable;
    }

    public long getElapsed() {
        return elapsed;
    }

    public String getMessage() {
        return message;
    }

    public String getSigla() {
        return sigla;
    }

    public void setRetries(int retries) {
        this.retries= retries;
    }

    public int getRetries() {
        return retries;
    }
}
