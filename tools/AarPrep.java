import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin at generate-sources): unpacks the AARs that Maven copied to
 * target/aars (classes onto target/classes, resources to target/aar-res) and target/aars-test
 * (classes onto target/test-classes), mends the AAR resources that aapt 1 rejects, then runs aapt
 * to make the resource package and the R classes of the app and of each library package.
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = resRoot.resolve(name);
            if (!Files.exists(out.resolve(".done"))) {
                unpack(aar, classes, out);
                mendResources(out.resolve("res"));
                Files.createDirectories(out);
                Files.writeString(out.resolve(".done"), "");
            }
            if (Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res").toString());
            }
            String pkg = Files.readString(out.resolve("package"));
            if (!pkg.isEmpty()) {
                packages.add(pkg);
            }
        }
        for (Path aar : list(target.resolve("aars-test"))) {
            unpack(aar, testClasses, null);
        }

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("aapt"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // aapt 1 takes one assets folder: the app's assets and the stand-ins' (stubs/assets) are
        // merged into target/assets, the app's first.
        Path assets = target.resolve("assets");
        deleteTree(assets);
        for (String dir : List.of("src/main/assets", "stubs/assets")) {
            copyTree(Paths.get(dir), assets);
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        cmd.addAll(List.of("-F", target.resolve("aapt/resources.ap_").toString(), "-J", gen.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Classes (classes.jar, libs/*.jar) go to classDir; res/ and the manifest's package to resOut. */
    private static void unpack(Path aar, Path classDir, Path resOut) throws IOException {
        String pkg = "";
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipJar(in, classDir);
                    }
                } else if (resOut != null && n.startsWith("res/") && !e.isDirectory()) {
                    Path f = resOut.resolve(n);
                    Files.createDirectories(f.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("AndroidManifest.xml") && resOut != null) {
                    String xml = new String(zip.getInputStream(e).readAllBytes());
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    pkg = m.find() ? m.group(1) : "";
                }
            }
        }
        if (resOut != null) {
            Files.createDirectories(resOut);
            // Only a library with resources has an R of its own.
            Files.writeString(resOut.resolve("package"), Files.isDirectory(resOut.resolve("res")) ? pkg : "");
        }
    }

    private static void unzipJar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                continue;
            }
            Path f = dir.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites the forms that aapt 1 rejects in the unpacked copies. */
    private static void mendResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        List<Path> files;
        try (var s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String xml = Files.readString(f);
            String dir = f.getParent().getFileName().toString();
            String out = xml;
            if (dir.startsWith("values")) {
                out = out.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
            } else if (dir.startsWith("layout")) {
                out = out.replace("\"@id/", "\"@+id/");
            }
            if (!out.equals(xml)) {
                Files.writeString(f, out);
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (var paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path dest = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest);
                } else if (!Files.exists(dest)) {
                    Files.copy(path, dest);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (var paths = Files.walk(root)) {
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }
}
