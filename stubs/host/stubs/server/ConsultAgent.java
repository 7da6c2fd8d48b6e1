package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stands in for the remote-consultation agent, the consultant's side that the app reaches over
 * TCP at the address remote_client.aspx / rsmentor_client.aspx hand out (tcp/TcpManager,
 * tcp/TcpClient). A frame is a 24-byte header, "ACME" then int command, int 0, int total length
 * (header included), int version, short 0, short 0 (big-endian), followed by the payload as
 * tcp/PacketBuilder lays it out. Command 500 introduces the phone: int count of strings, int 0,
 * int byte length, int record count, then the records ("user id*model*release|"). Command 501 is
 * the screen: int width, int height, int tile count, then per tile int x, y, width, height, JPEG
 * size and the JPEG, which must be a picture of that size. A 500 with a user id is answered
 * "connection_ok", a 501 after it Result:"1"; a frame that can't be read so is answered
 * Result:"0" and not logged. endAll() is the consultant ending the consultation: the connections
 * close.
 */
final class ConsultAgent extends TcpAgent {
    private static final String OK = "Result:\"1\"", FAILED = "Result:\"0\"";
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
            String user = null;
            byte[] header = new byte[24];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                ByteBuffer h = ByteBuffer.wrap(header);
                byte[] magic = new byte[4];
                h.get(magic);
                int command = h.getInt();
                h.getInt();
                int total = h.getInt();
                String answer = FAILED;
                if (!new String(magic, StandardCharsets.US_ASCII).equals("ACME") || total < 24) {
                    // Not a frame: what follows can't be told apart from it.
                    in.skip(in.available());
                } else {
                    byte[] payload = new byte[total - 24];
                    in.readFully(payload);
                    if (command == 500 && (user = userId(ByteBuffer.wrap(payload))) != null) {
                        answer = "connection_ok";
                    } else if (command == 501 && user != null && screen(ByteBuffer.wrap(payload))) {
                        answer = OK;
                    }
                    if (!answer.equals(FAILED)) {
                        log(command);
                    }
                }
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // The phone hung up, or the consultation was ended.
        } finally {
            synchronized (this) {
                open.remove(socket);
            }
        }
    }

    /** The user id of the first record of a 500's payload, or null if it can't be read. */
    private static String userId(ByteBuffer p) {
        if (p.remaining() < 16) {
            return null;
        }
        int strings = p.getInt();
        p.getInt();
        int length = p.getInt();
        int records = p.getInt();
        if (strings < 1 || length != p.remaining() || records < 1) {
            return null;
        }
        byte[] text = new byte[length];
        p.get(text);
        String[] lines = new String(text, StandardCharsets.UTF_8).split("\\|");
        String user = lines[0].split("\\*")[0];
        return lines.length == records && !user.isEmpty() && !user.equals("NULL") ? user : null;
    }

    /** True if a 501's payload holds its tiles, each a JPEG of the size given, and nothing more. */
    private static boolean screen(ByteBuffer p) {
        try {
            int width = p.getInt(), height = p.getInt(), tiles = p.getInt();
            for (int i = 0; i < tiles; i++) {
                int x = p.getInt(), y = p.getInt(), w = p.getInt(), tileHeight = p.getInt();
                byte[] jpeg = new byte[p.getInt()];
                p.get(jpeg);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
                if (x < 0 || y < 0 || image == null || image.getWidth() != w || image.getHeight() != tileHeight) {
                    return false;
                }
            }
            return width > 0 && height > 0 && !p.hasRemaining();
        } catch (RuntimeException | IOException e) {
            return false;
        }
    }
}
