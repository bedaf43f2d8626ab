/*
 * Tests RadioPlayerConnector against a RadioPlayer that is started before each test and closed
 * after it. The player listens on a port chosen by passing 0 and serves a temporary folder that
 * holds comunicato1.mp3. The first test checks three cases: a command for a present file succeeds,
 * one for an absent file raises FileNotFoundException naming that file, and an unknown command
 * raises an IOException. The second checks that main, given host and port, prints an OK line for
 * each command it sends.
 */
package it.galrivex.commons.integration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RadioPlayer;

public class RadioPlayerConnectorTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private RadioPlayer player;

    @Before
    public void startPlayer() throws IOException {
        folder.newFile("comunicato1.mp3");
        // Port 0 lets the system pick a port, which getPort then reports to the connector.
        player = new RadioPlayer(0, folder.getRoot());
        player.start();
    }

    @After
    public void stopPlayer() throws IOException {
        player.close();
    }

    @Test
    public void playsAFileTheDeviceHasAndReportsOneItLacks() throws IOException {
        RadioPlayerConnector connector = new RadioPlayerConnector("127.0.0.1", player.getPort());
        connector.sendCommand("COMUNICATO_REMOTO", "comunicato1.mp3");
        try {
            connector.sendCommand("COMUNICATO_REMOTO", "comunicato2.mp3");
            fail("a missing file was played");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("comunicato2.mp3"));
        }
        try {
            RadioPlayerConnector.sendString("RUMORE", "127.0.0.1", player.getPort());
            fail("a bad command was accepted");
        } catch (IOException e) {
            // Separates a refused command, whose message ends with ': ERROR', from the
            // missing-file case.
            assertTrue(!(e instanceof FileNotFoundException) && e.getMessage().endsWith(": ERROR"));
        }
    }

    @Test
    public void mainSendsItsCommandsToTheHostItIsGiven() throws Exception {
        // Adds the second file so that both commands main sends succeed, as the two OK assertions
        // require.
        folder.newFile("comunicato2.mp3");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream original = System.out;
        // Captures what main prints. The finally block puts the original stream back even if main
        // throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            RadioPlayerConnector.main(new String[] {"127.0.0.1", String.valueOf(player.getPort())});
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString(), out.toString().contains("COMUNICATO_REMOTO comunicato2.mp3 -> OK"));
        assertTrue(out.toString(), out.toString().contains("COMUNICATO_REMOTO comunicato1.mp3 -> OK"));
    }
}
