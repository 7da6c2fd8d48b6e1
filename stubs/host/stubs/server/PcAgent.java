package stubs.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the agent program on the customer's PC, which the app reaches over TCP at the
 * address getConnectPcInfo hands out (socket/PcCommunicator, socket/TcpClient). Single bytes are
 * PC-control commands (PcControlFragment.MessageType ordinals): 1 connection check, answered
 * "connection_ok"; 9 shut down and 8 reboot, acknowledged with Result:"1" and not carried out;
 * 5 and 6 (vaccine scans) acknowledged likewise. Bytes 61 to 67 open a backup frame
 * [cmd][0x04][int length][body] (BackupService) and get [cmd][0x04][int 4+n][int status][n bytes]:
 * 61 check, 62 forget a file, 63 counts, 64 item record, 65 resume point, 66 file piece, 67 end.
 * Pieces are written into the folder, and a file takes its own name once all its bytes are in.
 * Integers are big-endian.
 */
final class PcAgent extends TcpAgent {
    /** Where the piece fields of a 66 body start, after the item record (markers included). */
    private static final int PIECE = 918;
    private static final long MIN_FREE = 1 << 20;

    private static final class Item {
        int index;
        String path, name, ext;
        long date, size, received;
        boolean complete;

        File file(File root, boolean part) {
            String rel = (path + "/" + name + "." + ext + (part ? ".part" : "")).replace("..", "_");
            return new File(root, rel.replaceAll("^/+", ""));
        }
    }

    private final File root;
    private final Map<String, Item> items = new LinkedHashMap<>();

    PcAgent(File root) {
        this.root = root;
        root.mkdirs();
    }

    String folder() {
        return root.getAbsolutePath();
    }

    @Override
    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int cmd;
            while ((cmd = in.read()) >= 0) {
                log(cmd);
                if (cmd < 61 || cmd > 67) {
                    String reply = cmd == 1 ? "connection_ok" : cmd == 5 || cmd == 6 || cmd == 8 || cmd == 9 ? "Result:\"1\"" : "Result:\"0\"";
                    if (cmd == 8 || cmd == 9) {
                        System.out.println("[stub pc agent] " + (cmd == 9 ? "shutdown" : "reboot") + " requested: acknowledged, not carried out");
                    }
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                } else {
                    in.readByte();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    out.write(frame(cmd, handle(cmd, ByteBuffer.wrap(body))));
                }
                out.flush();
            }
        } catch (IOException e) {
            // The phone hung up.
        }
    }

    /** Answers one backup frame: the status, then any content. */
    private synchronized ByteBuffer handle(int cmd, ByteBuffer body) throws IOException {
        ByteBuffer reply = ByteBuffer.allocate(64);
        boolean full = root.getUsableSpace() < MIN_FREE;
        switch (cmd) {
            case 61:
            case 67:
                reply.putInt(full ? 3 : 0);
                break;
            case 62: {
                Item item = items.remove(key(record(body)));
                if (item != null) {
                    item.file(root, false).delete();
                    item.file(root, true).delete();
                }
                reply.putInt(0).putShort((short) 0xFC).putInt(body.getInt(2)).putShort((short) 0xCD);
                break;
            }
            case 63: {
                int complete = 0;
                for (Item i : items.values()) {
                    complete += i.complete ? 1 : 0;
                }
                reply.putInt(0).putInt(items.size()).putInt(complete);
                break;
            }
            case 64: {
                Item item = record(body);
                reply.putInt(item.complete ? 0 : 1);
                break;
            }
            case 65: {
                reply.putInt(0);
                for (Item i : items.values()) {
                    if (!i.complete && i.received > 0) {
                        reply.putInt(i.index).putInt((int) (i.received / 10240)).putInt(10240).putInt((int) i.received);
                        break;
                    }
                }
                break;
            }
            case 66: {
                Item item = record(body);
                int pieceIndex = body.getInt(PIECE + 4);
                int length = body.getInt(PIECE + 8);
                int pos = body.getInt(PIECE + 12);
                if (pos == 0) {
                    item.received = 0;
                    item.complete = false;
                    item.file(root, true).delete();
                }
                if (body.getShort(0) != (short) 0xFC || body.getShort(PIECE + 16) != (short) 0xCD
                        || pos > item.received || PIECE + 18 + length > body.limit()) {
                    reply.putInt(1);
                    break;
                }
                if (full) {
                    reply.putInt(3);
                    break;
                }
                File part = item.file(root, true);
                part.getParentFile().mkdirs();
                try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
                    f.seek(pos);
                    f.write(body.array(), PIECE + 18, length);
                }
                item.received = Math.max(item.received, pos + length);
                if (item.received >= item.size) {
                    File done = item.file(root, false);
                    done.delete();
                    part.renameTo(done);
                    done.setLastModified(item.date);
                    item.complete = true;
                }
                reply.putInt(0).putShort((short) 0xFC).putInt(item.index).putInt(pieceIndex).putShort((short) 0xCD);
                break;
            }
        }
        reply.flip();
        return reply;
    }

    /** Reads the item record that opens frames 62, 64 and 66 and files it under its path. */
    private Item record(ByteBuffer body) {
        Item read = new Item();
        read.index = body.getInt(2);
        read.path = text(body, 6, 512);
        read.name = text(body, 518, 256);
        read.ext = text(body, 774, 128);
        read.date = body.getLong(902);
        read.size = body.getLong(910);
        Item item = items.get(key(read));
        if (item == null || item.size != read.size || item.date != read.date) {
            items.put(key(read), read);
            return read;
        }
        item.index = read.index;
        return item;
    }

    private static String key(Item item) {
        return item.path + "/" + item.name + "." + item.ext;
    }

    private static String text(ByteBuffer body, int offset, int length) {
        return new String(body.array(), offset, length, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static byte[] frame(int cmd, ByteBuffer content) {
        ByteBuffer frame = ByteBuffer.allocate(6 + content.remaining());
        frame.put((byte) cmd).put((byte) 0x04).putInt(content.remaining()).put(content);
        return frame.array();
    }
}
