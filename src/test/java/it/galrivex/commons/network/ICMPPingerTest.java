/*
 * Tests ICMPPinger against the loopback address, with a fresh pinger for each test that is closed
 * afterwards. An IPv6 address and a zero timeout are both expected to throw IOException.
 */
package it.galrivex.commons.network;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ICMPPingerTest {

    private ICMPPinger pinger;

    @Before
    public void open() throws IOException {
        pinger = new ICMPPinger();
        pinger.setIdentifier(4242);
        pinger.setTimeout(1000);
    }

    @After
    public void close() throws IOException {
        pinger.close();
    }

    @Test
    public void loopbackAnswers() throws IOException {
        pinger.ping(InetAddress.getByName("127.0.0.1"));
        // The same pinger pings twice in a row.
        pinger.ping(InetAddress.getByName("127.0.0.1"));
    }

    @Test(expected = IOException.class)
    public void ipv6AddressCannotBePinged() throws IOException {
        pinger.ping(InetAddress.getByName("::1"));
    }

    @Test(expected = IOException.class)
    public void noReplyWithinTimeout() throws IOException {
        // A zero timeout must end in IOException, even for loopback.
        pinger.setTimeout(0);
        pinger.ping(InetAddress.getByName("127.0.0.1"));
    }
}
