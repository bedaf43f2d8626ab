/*
 * Part of the stand-ins for the EOS output server and the radio player: a TCP server on
 * 127.0.0.1 that serves one connection at a time.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements Runnable {

    private final ServerSocket serverSocket;

    protected LoopbackServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Serves one connection; the socket is closed afterwards. */
    protected abstract void serve(Socket socket) throws IOException;

    /** Starts the server on a thread of its own. */
    public LoopbackServer start() {
        Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println(getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }
    }
}
