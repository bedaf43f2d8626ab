/*
 * Pushes a byte payload to a remote EOS server over a plain socket, preceded by a text header
 * naming host, user, directory, command, form and file name. The sendToEOS overloads each fill one
 * more argument from the configured fields or system properties. They end in the full overload,
 * which validates input, retries the connection and delegates to produceHeader and
 * performCommunication. performCommunication runs a fixed exchange in which each command line or
 * data block must be acknowledged by one zero character before the next is sent. The only state
 * shared between sends is the job counter and the number formatter.
 */
package it.galrivex.commons.integration;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class EOSConnector {

	protected final Logger log = Logger.getLogger(this.getClass());

	// internal counter
	private AtomicInteger counter = new AtomicInteger(0);

	// constants
	public static final int LINE_FEED = 10;
	/**
	 * Sent before the data-file line and as the whole test request in performTest.
	 */
	public static final byte[] PREAMBLE = { 0x3 };
	/**
	 * Serves both as the one-byte acknowledgement that read expects after every step and as the
	 * terminator written after the header and body blocks.
	 */
	public static final byte[] COMMUNICATION_END = { 0 };
	/**
	 * Written before the queue line and before the control-file line.
	 */
	public static final int COMMAND_START = 0x2;
	public static final String US_ASCII = "US-ASCII";
	/**
	 * The counter is reduced modulo this value, so job numbers stay between 0 and 999 and fit
	 * three digits.
	 */
	public static final int COUNTER_CYCLE = 1000;// limit the cycle counter so
													// that it won't have a
													// size problem
	public static final int BAOS_SIZE = 320;
	/**
	 * Socket read timeout in milliseconds; a server that stops answering for this long makes the
	 * attempt fail with a timeout and count toward the retries.
	 */
	public static final int DEFAULT_SO_TIMEOUT = 60000;

	// configurable properties
	private String form;
	private String queue;
	private int soTimeout = DEFAULT_SO_TIMEOUT;
	private boolean performTest;
	/**
	 * Formats job numbers with at least three digits, so 7 becomes "007"; because values stay
	 * below 1000, no grouping separator ever appears.
	 */
	private NumberFormat format;
	private String command = "";
	private String host;
	private int port;
	
	/**
	 * Specify a maximum size for the content that needs to be sent; an
	 * exception is thrown if this size is exceeded.
	 */
	private int maxSize = DEFAULT_MAX_SIZE;
	/**
	 * Content larger than 1048576 bytes (1024 × 1024) is rejected before any connection is opened.
	 */
	public static final int DEFAULT_MAX_SIZE = 1048576;// 1 MB
	
	private int maxRetries = DEFAULT_MAX_RETRIES;
	/**
	 * Counts total attempts, not extra retries: with 3 the server is contacted at most three
	 * times.
	 */
	public static final int DEFAULT_MAX_RETRIES = 3;
	
	private int sleepRetryInterval = DEFAULT_SLEEP_RETRY_INTERVAL;
	/**
	 * Pause in milliseconds after each failed attempt, the last one included.
	 */
	public static final int DEFAULT_SLEEP_RETRY_INTERVAL = 3000;

	/**
	 * Public constructor.
	 */
	public EOSConnector() {

		format = NumberFormat.getIntegerInstance();
		format.setMinimumIntegerDigits(3);

	}

	/**
	 * Sends the given content to EOS as a file with the given name, using the
	 * configured command, host and port.
	 */
	public void sendToEOS(String filename, byte[] content) {
		// Each overload below supplies one more argument from configuration, so a call here uses
		// the command, host, port, form and queue fields plus the JVM's user.name and user.dir.
		sendToEOS(command, filename, content);
	}

	public void sendToEOS(String command, String filename, byte[] content) {
		sendToEOS(host, port, command, filename, content);
	}

	public void sendToEOS(String host, int port, String command,
			String filename, byte[] content) {
		sendToEOS(host, port, form, queue, command, filename, content);
	}

	public void sendToEOS(String host, int port, String form, String queue,
			String command, String filenameOriginal, byte[] content) {
		// The local account name and working directory become the header's P and XRSD Path lines.
		String userName = System.getProperty("user.name");
		String userDir = System.getProperty("user.dir");
		sendToEOS(userName, userDir, host, port, form, queue, command,
				filenameOriginal, content);
	}

	public void sendToEOS(String userName, String userDir, String host,
			int port, String form, String queue, String command,
			String filenameOriginal, byte[] content) {

		Assert.notNull(host, "an EOS host must be provided");
		Assert.notNull(port, "an EOS port must be provided");
		Assert.notNull(form, "an EOS form must be provided");
		Assert.notNull(queue, "an EOS queue must be provided");
		Assert.notNull(filenameOriginal, "a filename must be provided");
		Assert.notNull(content, "a non-null content must be provided");

		// Checked before connecting, so oversized content fails at once and is never retried.
		if (content.length > maxSize) {
			throw new IllegalArgumentException("Max size of " + maxSize + " bytes exceeded by the given content length (" + content.length + " bytes)");
		}
		
		Socket socket = null;
		
		try {
			
			// repeat maxRetries times in case of (connection) problems calling the remote host
			Exception lastException = null;
			// Connection errors, timeouts and wrong acknowledgements are all caught below and
			// retried; the first success clears lastException and leaves the loop.
			for (int i = 0; i < maxRetries; i++) {
				try {
					// Each attempt opens a new socket; a failed attempt closes its own below, and
					// the last one is closed in the finally block.
					socket = new Socket(host, port);
					socket.setSoTimeout(soTimeout);
				
					// Every attempt, retries included, takes a new job number; for example, a
					// counter of 2005 gives job 5, formatted later as "005".
					int counter = this.counter.incrementAndGet();
					counter = counter % COUNTER_CYCLE;
	
					{
						byte[] header = produceHeader(userName, userDir,
								filenameOriginal, host, command, form);
						performCommunication(socket, counter, header, content,
								queue);
					}
					lastException = null;
					break;
				}				
				catch (Exception e) {
					log.error("unexpected error while sending file '" + filenameOriginal + "' of "
							+ ((content != null) ? (content.length + " bytes") : "null")
							+ " size to EOS server '" + host + ":" + port + "'"
							+ " with user name '" + userName + "', dir '" + userDir + "' and"
							+ " simulated command '" + command + "': "
							+ e.getMessage());
					lastException = e;
					closeSocket(socket);
					socket = null;
					// The wait runs after every failure, including the final attempt; an interrupt
					// during it aborts the remaining attempts with a RuntimeException.
					waitBeforeRetrying();
				}				
			}// all attempts failed ==> throwing Exception...

			// Non-null only when every attempt failed; the last cause is wrapped, so callers
			// always get one unchecked exception.
			if (lastException != null) {
				throw new RuntimeException("unexpected error while sending file '" + filenameOriginal + "' of "
						+ ((content != null) ? (content.length + " bytes") : "null")
						+ " size to EOS server '" + host + ":" + port + "'"
						+ " with user name '" + userName + "', dir '" + userDir + "' and"
						+ " simulated command '" + command + "': "
						+ lastException.getMessage(), lastException);
			}
			
		} finally {
			// Closes the socket of the successful attempt; after a failure it is already null
			// here.
			closeSocket(socket);
		}
	}

	/**
	 * Close errors are logged and swallowed, so they cannot replace the outcome of the send.
	 */
	private void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.error("unexpected error while closing socket: " + e.getMessage(), e);
			}
		}
	}
	
	private void waitBeforeRetrying() {
		try {
			if (log.isInfoEnabled()) {
				log.info("sleeping " + sleepRetryInterval + "ms before retrying");
			}
			Thread.sleep(sleepRetryInterval);
		} catch (InterruptedException e1) {
			throw new RuntimeException("thread interrupted before retry", e1);
		}
	}

	protected void performCommunication(Socket socket, int counter,
			byte[] header, byte[] body, String queue)
			throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("opening streams");
		}		
		
		BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
		BufferedReader ir = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));

		// NumberFormat is not thread-safe, and several threads may send through one connector.
		String jobNumber;
		synchronized (format) {
			jobNumber = format.format(counter);
		}

		// The upper-cased local host name is appended to the job number in both file announcement
		// lines.
		InetAddress addr = InetAddress.getLocalHost();
		String localhost = addr.getHostName().toUpperCase();

		// When enabled, the test exchange runs on the same connection before the header is sent.
		if (performTest) {
			performTest(os, ir);
		}

		if (log.isTraceEnabled()) {
			log.trace("writing header");
		}
		
		// header
		os.write(COMMAND_START);
		// Queue selection must be acknowledged with one zero character before anything else is
		// sent.
		writeLine(os, queue);
		read(ir, COMMUNICATION_END);

		os.write(COMMAND_START);
		// Example: a 120-byte header, job "007" and local host "PC1" give the line "120
		// cfA007PC1".
		writeLine(os, header.length + " cfA" + jobNumber
				+ localhost);
		read(ir, COMMUNICATION_END);

		// The header bytes are followed by a zero byte and a line feed, and then another
		// acknowledgement is awaited.
		write(os, header);
		writeLine(os, COMMUNICATION_END);
		read(ir, COMMUNICATION_END);

		if (log.isTraceEnabled()) {
			log.trace("writing body");
		}		
		
		// body
		os.write(PREAMBLE);
		// Same format as the header announcement, but with dfA and the body length, so the server
		// knows how many bytes follow.
		writeLine(os, body.length + " dfA" + jobNumber + localhost);
		read(ir, COMMUNICATION_END);

		write(os, body);
		writeLine(os, COMMUNICATION_END);
		read(ir, COMMUNICATION_END);

		if (log.isTraceEnabled()) {
			log.trace("communication completed");
		}
	}

	protected byte[] produceHeader(String userName, String userDir,
			String filenameOriginal, String host, String command,
			String form) throws IOException {
		// The buffer starts at BAOS_SIZE bytes and grows for longer values.
		ByteArrayOutputStream headerOs = new ByteArrayOutputStream(BAOS_SIZE);
		// Six line-feed-terminated lines are written in this fixed order.
		writeLine(headerOs, "H" + host);
		writeLine(headerOs, "P" + userName);
		// The working directory gets "\bin" appended, e.g. /opt/app becomes /opt/app\bin.
		writeLine(headerOs, "XRSD Path=" + userDir + "\\bin");
		writeLine(headerOs, "XRSD Cmd=" + command);
		writeLine(headerOs, "XRSD Form=" + form);
		writeLine(headerOs, "N" + filenameOriginal);
		return headerOs.toByteArray();
	}

	protected void write(BufferedOutputStream os, byte[] bytes)
			throws IOException {
		os.write(bytes);
		// Flushed immediately, so the block reaches the server before the caller blocks waiting
		// for its acknowledgement.
		os.flush();
	}

	protected void read(BufferedReader ir, byte[] expectedBytes)
			throws IOException {
		// Each expected byte is compared with one character read; on a mismatch the reader is
		// rewound to that character, so the whole reply line becomes the error message. At end of
		// stream, read returns -1, which never matches, and the message then shows null.
		for (byte expected : expectedBytes) {
			ir.mark(1);
			int received = ir.read();
			if (expected != received) {
				ir.reset();
				String errorMessage = ir.readLine();
				throw new IllegalArgumentException("expected '" + expected
						+ "', received error '" + errorMessage + "'");
			}
		}
	}

	protected void performTest(BufferedOutputStream os, BufferedReader ir)
			throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("performing test");
		}		
		
		// Sends the PREAMBLE byte and a line feed, then expects three fixed reply lines in order.
		writeLine(os, PREAMBLE);

		// The reply lines must match exactly, trailing spaces included.
		readLine(ir, "EOSQTST             ");
		readLine(ir, "EOS     ");
		readLine(ir, "SCAF    ");

		/*
		 * <3>EOSQTST EOS SCAF
		 * <3>EOSQTST 
		 * EOS 
		 * SCAF
		 */
	}

	protected void writeLine(OutputStream os, String line) throws IOException {
		// US-ASCII encoding replaces characters it cannot map with '?'.
		byte[] bytes = line.getBytes(US_ASCII);
		writeLine(os, bytes);
	}

	protected void writeLine(OutputStream os, byte[] bytes) throws IOException {
		os.write(bytes);
		os.write(LINE_FEED);
		// Flushed per line, so each command is on the wire before the matching read blocks.
		os.flush();
	}

	protected void readLine(BufferedReader ir, String expectedContent)
			throws IOException {
		String line = ir.readLine();
		if (log.isTraceEnabled()) {
			log.trace("[eos-in]" + line);
		}
		// A null expectedContent only logs the line without checking it.
		if (expectedContent != null && !line.equals(expectedContent)) {
			throw new IllegalStateException("expected content not received: "
					+ expectedContent);
		}
	}

	/**
	 * Specify the command that will be sent.
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setPerformTest(boolean performTest) {
		this.performTest = performTest;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * Can be used to reset the counter, in order to have deterministic tests
	 * using directly the EOS connector.
	 */
	public void setCounter(int newValue) {
		// The next send uses (newValue + 1) modulo COUNTER_CYCLE as its job number, so 0 gives job
		// "001".
		this.counter.set(newValue);
	}

	/**
	 * Sets the maximum allowed content size.
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public void setMaxRetries(int maxRetries) {
		// At least one attempt is required.
		Assert.isTrue(maxRetries >= 1, "max retries must be >=1");
		this.maxRetries = maxRetries;
	}
	
	public void setSleepRetryInterval(int sleepRetryInterval) {
		this.sleepRetryInterval = sleepRetryInterval;
	}
}
