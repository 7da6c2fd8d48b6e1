package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two TCP stand-ins (PcAgent, ConsultAgent) share: a listener on a free port of the
 * given address that serves each connection on a thread of its own, and the log of the commands
 * received.
 */
abstract class TcpAgent {
    private final List<Integer> commands = new ArrayList<>();

    int start(InetAddress address) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, address);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), getClass().getSimpleName());
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    abstract void serve(Socket socket);

    synchronized void log(int command) {
        commands.add(command);
    }

    /** The commands received, in order, e.g. "1,9". */
    synchronized String commands() {
        StringBuilder sb = new StringBuilder();
        for (int c : commands) {
            sb.append(sb.length() > 0 ? "," : "").append(c);
        }
        return sb.toString();
    }
}
