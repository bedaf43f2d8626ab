/*
 * STAND-IN for the radio player device (a device): a small TCP server on this machine that reads
 * one "COMMAND file" line per connection and answers OK when the file is in its folder, NOFILE
 * when it is not.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.RadioPlayer PORT FOLDER
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RadioPlayer extends LoopbackServer {

    private final File folder;

    public RadioPlayer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        RadioPlayer player = new RadioPlayer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("radio player stand-in listening on 127.0.0.1:" + player.getPort() + ", playing from " + args[1]);
        player.run();
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String[] command = line != null ? line.split(" ", 2) : new String[0];
        String answer = command.length < 2 ? "ERROR" : new File(folder, command[1]).isFile() ? "OK" : "NOFILE";
        System.out.println("radio player stand-in: " + line + " -> " + answer);
        OutputStream out = socket.getOutputStream();
        out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
