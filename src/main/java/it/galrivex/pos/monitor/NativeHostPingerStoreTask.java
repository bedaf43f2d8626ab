/*
 * Replaces the reachability check with one ICMPPinger shared by all hosts of a run. onRun creates
 * the pinger, gives it an identifier derived from the store code and the configured timeout, runs
 * the inherited host loop and closes the pinger in finally even when the loop fails. ping uses the
 * pinger field set there, so it depends on being called from within onRun.
 */
package it.galrivex.pos.monitor;

import it.galrivex.commons.network.ICMPPinger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class NativeHostPingerStoreTask extends HostPingerStoreTask {

    private ICMPPinger pinger;

    @Override
    protected void onRun() {
        try {
            if (log.isTraceEnabled()) {
                log.trace("creating pinger");
            }
            
            pinger= newICMPPinger();

            int id= resolvePingId();
            pinger.setIdentifier(id);
            pinger.setTimeout(timeout);
            
            if (log.isDebugEnabled()) {
                log.debug("created pinger with id=" + id + " and timeout=" + timeout);
            }

            super.onRun();

        } catch (IOException e) {
            throw new RuntimeException("unexpected exception while pinging: "  + e.getMessage(), e);
        } finally {
            if (pinger!=null) {
                if (log.isTraceEnabled()) {
                    log.trace("closing pinger");
                }
                try {
                    pinger.close();
                } catch (IOException e) {
                    log.error("error while closing pinger: " + e.getMessage(), e);
                }
            }
        }
    }

    protected ICMPPinger newICMPPinger() throws IOException {
        return new ICMPPinger();
    }

    protected int resolvePingId() {
        // Java's % keeps the sign, so the result lies between -65535 and 65535; a hash of 70000
        // gives 4464.
        int i= store.getSigla().hashCode(); // identify by store code
        i= i % 65536;
        return i;
    }

    @Override
    protected ReachabilityReport ping(String hostName) {
        ReachabilityReport result;

        // A host counts as reachable unless the lookup or the ping throws an IOException, so a
        // ping call that returns normally is a success.
        boolean reachable= true;
        String message= SUCCESS;

        long start= System.currentTimeMillis();
        long now, elapsed;
        try {
            
            InetAddress address = InetAddress.getByName(hostName);
            if (log.isTraceEnabled()) { log.trace("pinging address: '" + hostName + "'"); }
            
            // The start is reset after name lookup so elapsed measures only the ping; if the
            // lookup throws, elapsed also covers the failed lookup.
            start= System.currentTimeMillis();
            pinger.ping(address);
            
        } catch (IOException e) {
            message= e.getClass().getName() + ":" + e.getMessage();
            reachable= false;
            if (log.isTraceEnabled()) { log.trace("host '" + hostName + "' not reachable:" + e.getMessage()); }
        } finally {
            now= System.currentTimeMillis();
            elapsed= now-start;
        }
        
        // save
        result= new ReachabilityReport(
                store.getSigla(), hostName, 
                new Date(), reachable, elapsed, message);
        
        return result;
    }
}
