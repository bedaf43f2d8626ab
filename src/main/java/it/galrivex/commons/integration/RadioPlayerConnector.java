package it.galrivex.commons.integration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class RadioPlayerConnector {

	protected final static Logger log = LoggerFactory.getLogger(RadioPlayerConnector.class);
	
	private String playerHost;
	private int playerPort = DEFAULT_PLAYER_PORT;
	public static final int DEFAULT_PLAYER_PORT = 5555;

	private static final String SUCCESSFUL_RESULT_CODE = "OK";
	private static final String FILE_NOT_FOUND_RESULT_CODE = "NOFILE";
	

	public RadioPlayerConnector(String playerHost, int playerPort) {
		this.playerHost = playerHost;
		this.playerPort = playerPort;
	}

	public RadioPlayerConnector(String playerHost) {
		this.playerHost = playerHost;
	}

	public RadioPlayerConnector() {		
	}
	
	/**
	 * Send a command (using a {@code java.net#Socket}. Messages are
	 * formulas like {@code "<COMMAND_NAME> <COMMAND_PARAMETER>"}
	 * with parameter=name of the audio file, for example {@code "COMUNICATO1" "comunicato1.mp3"}.
	 * 
	 * @param commandName the name (descriptive name), normally all uppercase
	 * @param parameter the file name, with extension, for instance {@code comunicato1.mp3}
	 */
	public void sendCommand(String commandName, String parameter) throws IOException {
		// Command and parameter are joined by a single space, for example "COMUNICATO1
		// comunicato1.mp3".
		String stringToSend = commandName + " " + parameter;
		sendString(stringToSend);
	}
	
	/**
	 * Sends a message using configuration data contained in {@code *this* object}.
	 */
	public void sendString(String stringToSend) throws IOException {
		String host = playerHost;
		int port = playerPort;
		sendString(stringToSend, host, port);		
	}

	/**
	 * Send a command (using a {@code java.net#Socket}. Messages are
	 * formulas like {@code "<COMMAND_NAME> <COMMAND_PARAMETER>"}
	 * with parameter=name of the audio file, for example {@code "COMUNICATO1" "comunicato1.mp3"}.
	 * 
	 * @param commandName the name (descriptive name), normally all uppercase
	 * @param parameter the file name, with extension, for instance {@code comunicato1.mp3}
	 * @param host the server host
	 * @param port the server port
	 */
	public static void sendCommand(String commandName, String parameter, String host, int port) throws IOException {
		String stringToSend = commandName + " " + parameter;
		sendString(stringToSend, host, port);
	}
	
	/**
	 * Sends to remote host using Socket.
	 */
	public static void sendString(String stringToSend, String host, int port) throws IOException {
		
		Socket socket = null;
		BufferedWriter writer = null;
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("sending string '{}' to device '{}'", stringToSend, host + ":" + port);
			}
			
			socket = new Socket(host, port);
			
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			writer.write(stringToSend);
			// The device reads one newline-terminated line per command.
			writer.write('\n');
			writer.flush();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Blocks until the device replies; no socket timeout is set, so a silent device waits
			// forever.
			String result = reader.readLine();
			
			log.debug("received result: '{}'", result);
			
			// Only "OK" counts as success; a null reply from a closed stream also ends up as an
			// IOException.
			if (!SUCCESSFUL_RESULT_CODE.equals(result)) {
				if (FILE_NOT_FOUND_RESULT_CODE.equals(result)) {
					// FileNotFoundException is a subclass of IOException, so callers can tell
					// "NOFILE" apart from other failures.
					throw new FileNotFoundException("file not found on device for string '" + stringToSend + "'");
				} else {
					throw new IOException("unexpected result when talking to device '" + host + ":" + port + "': " + result);
				}
			}
		} finally {
			// Closing the writer closes the socket stream and the socket, so the socket is closed
			// directly only when no writer was created.
			if (writer != null) {
				try {
					writer.close();// this closes the socket too
				} catch (IOException e) {
					log.error("error while closing writer", e);
				}
			}
			else if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					log.error("error while closing socket", e);
				}
			}
		}
	}

	/**
	 * Configurable property.
	 */
	@Required
	public void setPlayerHost(String playerHost) {
		this.playerHost = playerHost;
	}

	/**
	 * Configurable property. Optional: if not specified, {@link #DEFAULT_PLAYER_PORT} is used.
	 * @param playerPort the port (default: {@link #DEFAULT_PLAYER_PORT}.
	 */
	public void setPlayerPort(int playerPort) {
		this.playerPort = playerPort;
	}

	/**
	 * DEBUG - local test method
	 * @param args Zero, one (with host) or two (with host and port) arguments
	 */
	public static void main(String[] args) {
		String host;
		if (args.length > 0) {
			host = args[0];
		} else {
			host = "10.254.249.20";
		}

		// The port argument must parse as an integer, or NumberFormatException ends the run.
		int port = DEFAULT_PLAYER_PORT;
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}

		RadioPlayerConnector connector = new RadioPlayerConnector(host, port);
		try {
			connector.sendCommand("COMUNICATO_REMOTO", "comunicato2.mp3");
			connector.sendCommand("COMUNICATO_REMOTO", "comunicato1.mp3");
			
		} catch (IOException e) {
			log.error("unexpected error", e);
		}
	}

}
