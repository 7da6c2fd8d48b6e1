package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the remote-consultation agent, the consultant's side that the app reaches over
 * TCP at the address remote_client.aspx / rsmentor_client.aspx hand out (tcp/TcpManager,
 * tcp/TcpClient). A frame is a 24-byte header, "ACME" then int command, int 0, int total length
 * (header included), int version, short 0, short 0 (big-endian), followed by the payload
 * (e.g. tcp/PacketBuilder records). A byte outside a frame is a one-char command (TcpManager's
 * COMMU_START). The first frame of a connection is answered "connection_ok", later frames and
 * one-char commands Result:"1"; the commands are logged.
 * endAll() is the consultant ending the consultation: the connections close.
 */
final class ConsultAgent extends TcpAgent {
    private final List<Socket> open = new ArrayList<>();

    synchronized void endAll() {
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // Already gone.
            }
        }
        open.clear();
    }

    @Override
    void serve(Socket socket) {
        synchronized (this) {
            open.add(socket);
        }
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean greeted = false;
            int b;
            while ((b = in.read()) >= 0) {
                byte[] rest = new byte[3];
                if (b == 'A') {
                    in.readFully(rest);
                }
                if (!new String(rest, StandardCharsets.US_ASCII).equals("CME")) {
                    log(b);
                    out.write("Result:\"1\"".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    continue;
                }
                int command = in.readInt();
                in.readInt();
                int total = in.readInt();
                in.readInt();
                in.readInt();
                in.readFully(new byte[Math.max(0, total - 24)]);
                log(command);
                out.write((greeted ? "Result:\"1\"" : "connection_ok").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                greeted = true;
            }
        } catch (IOException e) {
            // The phone hung up, or the consultation was ended.
        } finally {
            synchronized (this) {
                open.remove(socket);
            }
        }
    }
}
