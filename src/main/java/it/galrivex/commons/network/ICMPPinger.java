package it.galrivex.commons.network;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Pinger ICMP (IPv4) basato su un raw socket aperto tramite JNA: richiede i privilegi per i raw
 * socket (root o CAP_NET_RAW).
 */
public class ICMPPinger {

    /** Funzioni della libreria C usate dal pinger. */
    private interface CLibrary extends Library {
        int socket(int domain, int type, int protocol) throws LastErrorException;
        NativeLong sendto(int fd, byte[] buffer, NativeLong length, int flags, Pointer address, int addressLength) throws LastErrorException;
        NativeLong recv(int fd, byte[] buffer, NativeLong length, int flags) throws LastErrorException;
        int poll(Pointer fds, NativeLong count, int timeout) throws LastErrorException;
        int close(int fd) throws LastErrorException;
    }

    /**
     * JNA binds these methods to the C library of the same name. A failing call raises
     * LastErrorException carrying errno.
     */
    private static final CLibrary C = Native.load("c", CLibrary.class);

    /**
     * These numbers must match the platform's C headers.
     */
    private static final int AF_INET = 2;
    private static final int SOCK_RAW = 3;
    private static final int IPPROTO_ICMP = 1;
    private static final short POLLIN = 1;
    private static final int ECHO_REQUEST = 8;
    private static final int ECHO_REPLY = 0;

    /**
     * Opened once in the constructor and held until close() releases it.
     */
    private final int socket;
    private int identifier;
    private int timeout = 1000;
    private int sequence;

    /**
     * @throws IOException if the raw socket cannot be opened.
     */
    public ICMPPinger() throws IOException {
        try {
            socket = C.socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
        } catch (LastErrorException e) {
            throw new IOException("cannot open ICMP raw socket: " + e.getMessage(), e);
        }
    }

    /**
     * @param identifier ICMP identifier of the echo requests (only the lower 16 bits are used).
     */
    public void setIdentifier(int identifier) {
        // The mask keeps the identifier in the 16-bit ICMP field, so it compares equal to the
        // unsigned value getShort reads back from the reply.
        this.identifier = identifier & 0xFFFF;
    }

    /**
     * @param timeout milliseconds to wait for the echo reply.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sends an echo request and waits for the reply carrying this pinger's identifier.
     *
     * @param address IPv4 address to ping.
     * @throws IOException when no reply comes within the timeout or the address cannot be pinged.
     */
    public void ping(InetAddress address) throws IOException {
        if (!(address instanceof Inet4Address)) {
            throw new IOException("only IPv4 addresses can be pinged: " + address);
        }
        // The sequence wraps after 65535 back to 0. Each ping uses a new value, so a late reply to
        // an earlier ping is not taken for this one.
        sequence = (sequence + 1) & 0xFFFF;
        // This is an 8-byte ICMP header followed by 8 zero bytes of payload. The length must stay
        // even because checksum reads whole 16-bit words.
        byte[] request = new byte[16];
        request[0] = ECHO_REQUEST;
        putShort(request, 4, identifier);
        putShort(request, 6, sequence);
        // The checksum has to be computed last, after type, identifier and sequence are set, and
        // while its own field at bytes 2-3 is still zero.
        putShort(request, 2, checksum(request));

        // This is a 16-byte sockaddr_in. The family sits in the first two bytes in native order,
        // the port stays 0, and the IPv4 address goes in network order at bytes 4-7. clear()
        // zeroes the rest.
        Memory target = new Memory(16);
        target.clear();
        target.setShort(0, (short) AF_INET);
        target.write(4, address.getAddress(), 0, 4);

        // The deadline is fixed before sending, so the timeout bounds the whole exchange,
        // including replies that are skipped.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            C.sendto(socket, request, new NativeLong(request.length), 0, target, 16);
            byte[] reply = new byte[1500];
            // This is a struct pollfd: int fd, short events, short revents, 8 bytes in all. It is
            // rebuilt on every pass.
            Memory pollFd = new Memory(8);
            long remaining;
            // A raw ICMP socket receives every ICMP packet reaching the host. Packets for other
            // identifiers or sequences, and our own request seen on loopback (type 8), are
            // skipped, and the wait goes on until the deadline.
            while ((remaining = deadline - System.currentTimeMillis()) > 0) {
                pollFd.setInt(0, socket);
                pollFd.setShort(4, POLLIN);
                pollFd.setShort(6, (short) 0);
                // poll returns 0 when the remaining time runs out without data.
                if (C.poll(pollFd, new NativeLong(1), (int) remaining) == 0) {
                    break;
                }
                int length = C.recv(socket, reply, new NativeLong(reply.length), 0).intValue();
                // The reply begins with the IP header, whose length is the low nibble of byte 0
                // counted in 32-bit words. For example, 0x45 gives 5 * 4 = 20, so the ICMP header
                // starts at offset 20.
                int offset = (reply[0] & 0x0F) * 4; // IP header length
                // At least the 8-byte ICMP header must have arrived before type, identifier and
                // sequence are read.
                if (length >= offset + 8 && reply[offset] == ECHO_REPLY
                        && getShort(reply, offset + 4) == identifier && getShort(reply, offset + 6) == sequence) {
                    return;
                }
            }
        } catch (LastErrorException e) {
            throw new IOException("cannot ping " + address.getHostAddress() + ": " + e.getMessage(), e);
        }
        // Reached when poll times out or the deadline passes without a matching reply.
        throw new IOException("no echo reply from " + address.getHostAddress() + " within " + timeout + "ms");
    }

    /**
     * Closes the raw socket.
     */
    public void close() throws IOException {
        try {
            C.close(socket);
        } catch (LastErrorException e) {
            throw new IOException("cannot close ICMP raw socket: " + e.getMessage(), e);
        }
    }

    /**
     * Computes the Internet checksum: the one's-complement sum of big-endian 16-bit words. Carries
     * are folded back until the sum fits 16 bits, for example 0x1FFFE becomes 0xFFFE + 0x1 =
     * 0xFFFF, then it is inverted to 0x0000. The length must be even, or the last read goes past
     * the array.
     */
    private static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i += 2) {
            sum += getShort(data, i);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return ~sum & 0xFFFF;
    }

    /**
     * Writes the low 16 bits in network (big-endian) order.
     */
    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Returns an unsigned value in 0..65535.
     */
    private static int getShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
