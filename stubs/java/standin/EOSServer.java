/*
 * STAND-IN for the EOS output server (it cannot be had here): a small TCP server on this machine
 * that answers the exchange EOSConnector speaks (the optional test, the queue, the control file,
 * the data file) and saves each file it receives, under the name of the control file's N line,
 * into a folder.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.EOSServer PORT FOLDER
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class EOSServer extends LoopbackServer {

    private static final int COMMAND_START = 0x2;
    private static final int PREAMBLE = 0x3;

    private final File folder;

    public EOSServer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder;
        folder.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        EOSServer server = new EOSServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("EOS stand-in listening on 127.0.0.1:" + server.getPort() + ", saving into " + args[1]);
        server.run();
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        String queue = null;
        String fileName = null;
        int type;
        while ((type = in.read()) != -1) {
            String line = readLine(in);
            if (type == PREAMBLE && line.isEmpty()) {
                // the test: the server names itself
                out.write("EOSQTST             \nEOS     \nSCAF    \n".getBytes(StandardCharsets.US_ASCII));
            } else if (type == COMMAND_START && queue == null) {
                queue = line;
                out.write(0);
            } else if (type == COMMAND_START || type == PREAMBLE) {
                int length = Integer.parseInt(line.substring(0, line.indexOf(' ')));
                out.write(0);
                out.flush();
                byte[] content = new byte[length];
                in.readFully(content);
                if (in.read() != 0 || in.read() != '\n') {
                    refuse(out, "missing end of file");
                    return;
                }
                if (type == COMMAND_START) {
                    fileName = controlLine(new String(content, StandardCharsets.US_ASCII), 'N');
                } else {
                    Files.write(new File(folder, fileName != null ? fileName : "unnamed").toPath(), content);
                }
                out.write(0);
            } else {
                refuse(out, "unknown command " + type);
                return;
            }
            out.flush();
        }
    }

    private static void refuse(OutputStream out, String message) throws IOException {
        out.write(("error: " + message + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String controlLine(String control, char code) {
        for (String line : control.split("\n")) {
            if (!line.isEmpty() && line.charAt(0) == code) {
                return new File(line.substring(1)).getName();
            }
        }
        return null;
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }
}
