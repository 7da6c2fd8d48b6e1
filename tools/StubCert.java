import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step (generate-test-resources) for the server stand-ins: copies stubs/hosts to
 * target/stubs/hosts with 127.0.0.1 replaced by a loopback address of this checkout's own
 * (127.x.y.z, from the checkout's path), and makes target/stubs/stubs.p12 with keytool: a key and
 * a self-signed certificate for every name in the file. The stand-in server uses it as its key
 * store and the runs as their trust store (password "changeit"). Also makes target/stubs/bin, the
 * PATH of a run: this machine's programs less su, as on a phone that is not rooted.
 * Usage: java tools/StubCert.java <project dir> <target dir>
 */
public class StubCert {
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path out = Path.of(args[1], "stubs");
        Files.createDirectories(out);
        writePath(out.resolve("bin"));

        int h = project.toString().hashCode();
        String address = "127." + (1 + ((h >>> 16) & 0xff) % 254) + "." + ((h >>> 8) & 0xff) + "." + (1 + (h & 0xff) % 254);

        List<String> hosts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(project.resolve("stubs/hosts"))) {
            String[] parts = line.trim().split("\\s+");
            if (!line.startsWith("#") && parts.length > 1 && !parts[1].equals("localhost")) {
                for (int i = 1; i < parts.length && !parts[i].startsWith("#"); i++) {
                    names.add(parts[i]);
                }
                line = line.replace("127.0.0.1", address);
            }
            hosts.add(line);
        }
        Path hostsOut = out.resolve("hosts");
        boolean changed = !Files.exists(hostsOut) || !Files.readAllLines(hostsOut).equals(hosts);
        Files.write(hostsOut, hosts);

        Path store = out.resolve("stubs.p12");
        if (!changed && Files.exists(store)) {
            return;
        }
        Files.deleteIfExists(store);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubs",
                "-ext", "SAN=dns:" + String.join(",dns:", names),
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    private static void writePath(Path bin) throws Exception {
        Files.createDirectories(bin);
        for (String dir : List.of("/usr/local/bin", "/usr/bin", "/bin")) {
            File[] programs = new File(dir).listFiles();
            for (File program : programs == null ? new File[0] : programs) {
                Path link = bin.resolve(program.getName());
                if (!program.getName().equals("su") && !Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    Files.createSymbolicLink(link, program.toPath());
                }
            }
        }
    }
}
