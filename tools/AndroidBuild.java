/*
 * Prepares library archives for aapt v1 and Robolectric in a fixed order, because each step reads
 * what the one before it wrote. Classes are unpacked first. Resource trees are then copied into
 * RES, and macro bodies are gathered across every copy before any file is rewritten. aapt then
 * reads the rewritten copies and writes R sources into GEN, and addLStar patches those sources
 * afterwards. RES and GEN are deleted and rebuilt on every run.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Android build step run by Maven at generate-sources (from the project root):
 * merges the AARs' classes.jar, rewrites a copy of their res/ for Debian's aapt v1, runs aapt
 * (library R sources + target/resources.ap_) and points Robolectric at the resource apk.
 */
public class AndroidBuild {
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final Path GEN = TARGET.resolve("generated-sources/aapt");
    static final Path RES = TARGET.resolve("aar-res");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Attribute id of android:lStar. addLStar inserts it into the ascending id array at the first
     * entry that is not smaller.
     */
    static final int LSTAR = 0x01010647;

    public static void main(String[] args) throws Exception {
        // aars returns paths sorted, so when two archives hold the same entry, the later archive's
        // copy overwrites the earlier one.
        for (Path aar : aars("aar")) unpackClasses(aar, TARGET.resolve("classes"));
        for (Path aar : aars("test-aar")) unpackClasses(aar, TARGET.resolve("test-libs"));

        // Copy each library's res/ (dirs qualified -v30 and up left out), note its package and R.txt ids.
        delete(RES);
        Map<String, Path> resDirs = new LinkedHashMap<>(); // package -> res dir
        Map<String, String> macros = new HashMap<>();
        for (Path aar : aars("aar")) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // An archive with no resource files gets no copy, no -S and no place in
                // --extra-packages.
                if (zip.stream().noneMatch(e -> e.getName().startsWith("res/") && !e.isDirectory())) continue;
                String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                // If the manifest has no package attribute, pkg.group(1) below throws and the
                // build stops.
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                pkg.find();
                // For example, target/aar/foo.aar is copied to target/aar-res/foo/res.
                Path res = RES.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String[] parts = e.getName().split("/");
                    // Only entries exactly three path parts deep are copied.
                    // apiLevel("values-v31") is 31, so that directory is skipped, while
                    // "drawable-v21" and "values" (level 0) are kept.
                    if (e.isDirectory() || parts.length != 3 || !parts[0].equals("res") || apiLevel(parts[1]) >= 30) continue;
                    Path out = res.resolve(parts[1]).resolve(parts[2]);
                    Files.createDirectories(out.getParent());
                    Files.write(out, zip.getInputStream(e).readAllBytes());
                }
                StringBuilder ids = new StringBuilder("<resources>\n");
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (rtxt != null) {
                    // An R.txt line such as "int id foo 0x7f0a0001" yields <item type="id"
                    // name="foo"/>. The file is written even when R.txt is missing, holding only
                    // an empty resources element.
                    for (String line : new String(zip.getInputStream(rtxt).readAllBytes()).split("\n")) {
                        String[] f = line.trim().split(" ");
                        if (f.length == 4 && f[0].equals("int") && f[1].equals("id"))
                            ids.append("  <item type=\"id\" name=\"").append(f[2]).append("\"/>\n");
                    }
                }
                Files.createDirectories(res.resolve("values"));
                Files.writeString(res.resolve("values/zz_rtxt_ids.xml"), ids.append("</resources>\n"));
                resDirs.put(pkg.group(1), res);
            }
        }
        // Collect <macro> bodies across all libraries, then rewrite what aapt v1 rejects.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>\\s*", Pattern.DOTALL);
        // All macros go into one map before any rewrite, so a reference can use a macro from
        // another library. If a name repeats, the last file walked wins.
        for (Path xml : xmlFiles()) {
            Matcher m = macro.matcher(Files.readString(xml));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        Pattern androidAttr = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
        for (Path xml : xmlFiles()) {
            String s = Files.readString(xml), before = s;
            // Up to three passes expand macros whose bodies refer to other macros. A name missing
            // from the map passes null to quoteReplacement, which throws.
            for (int i = 0; i < 3 && s.contains("@macro/"); i++)
                s = macroRef.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                s = macro.matcher(s).replaceAll("");
                // Turns an <id name=...> element into <item type="id" ...>.
                s = s.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                // Drops the bare android:lStar declaration. addLStar adds its id back to the
                // generated R sources.
                s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                // Strips the format attribute from any <attr> whose name starts with android:.
                s = androidAttr.matcher(s).replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                // Turns a percentage dimen, for example <dimen name="a">50%</dimen>, into <item
                // type="dimen" name="a">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            }
            // Files are rewritten only when something changed.
            if (!s.equals(before)) Files.writeString(xml, s);
        }

        // aapt: app res first, then Material, AppCompat and the rest (the first -S wins a clash).
        delete(GEN);
        Files.createDirectories(GEN);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", GEN.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        cmd.addAll(List.of("-S", "src/main/res"));
        List<String> order = new ArrayList<>(resDirs.keySet());
        // Material ranks 0, AppCompat 1 and the rest 2. List.sort is stable, so ties keep the
        // sorted archive order.
        order.sort(Comparator.comparingInt(p -> p.equals("com.google.android.material") ? 0 : p.equals("androidx.appcompat") ? 1 : 2));
        for (String p : order) cmd.addAll(List.of("-S", resDirs.get(p).toString()));
        // aapt writes an R.java for each package in this colon-joined list.
        cmd.addAll(List.of("--extra-packages", String.join(":", order)));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        // Files.delete throws if aapt did not write this file.
        Files.delete(GEN.resolve("net/renvezo/galaxycapture/R.java")); // the committed R.java stays
        try (Stream<Path> files = Files.walk(GEN)) {
            // R files without a ColorStateListItem array are left unchanged.
            for (Path r : files.filter(f -> f.endsWith("R.java")).toList()) addLStar(r);
        }

        // Robolectric finds the resources through this file on the test class path.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The path written here is absolute.
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n");
    }

    /** Puts android:lStar (left out for aapt) back into R.styleable.ColorStateListItem. */
    static void addLStar(Path r) throws IOException {
        String s = Files.readString(r);
        // For example, {0x01010000, 0x7f010000} gives at = 1, since only the first id is below
        // LSTAR. The array then becomes {0x01010000, 0x01010647, 0x7f010000}. An index field equal
        // to 1 becomes 2, and ColorStateListItem_android_lStar = 1 is added. The search assumes
        // the ids are in ascending order.
        Matcher m = Pattern.compile("(public static final int\\[\\] ColorStateListItem = \\{)([^}]*)\\}").matcher(s);
        if (!m.find()) return;
        List<String> ids = new ArrayList<>();
        for (String v : m.group(2).split(",")) if (!v.isBlank()) ids.add(v.trim());
        int at = 0;
        while (at < ids.size() && Long.decode(ids.get(at)) < LSTAR) at++;
        ids.add(at, "0x01010647");
        final int index = at;
        s = s.substring(0, m.start()) + m.group(1) + String.join(", ", ids) + "}" + s.substring(m.end());
        // The index fields are shifted before the new field is inserted, so the new field's own
        // index is not shifted.
        s = Pattern.compile("(public static final int ColorStateListItem_\\w+ = )(\\d+);").matcher(s).replaceAll(x -> {
            int i = Integer.parseInt(x.group(2));
            return x.group(1) + (i >= index ? i + 1 : i) + ";";
        });
        s = s.replaceFirst("(public static final int ColorStateListItem_)",
                "public static final int ColorStateListItem_android_lStar = " + index + ";\n        $1");
        Files.writeString(r, s);
    }

    static int apiLevel(String dir) {
        // Only a -vN suffix at the very end counts: "values-night-v8" gives 8, and a name without
        // the suffix gives 0.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(dir);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * An archive without classes.jar adds nothing. The jar manifest, multi-release entries and
     * module-info.class are skipped.
     */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry jar = zip.getEntry("classes.jar");
            if (jar == null) return;
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")
                            || n.endsWith("module-info.class")) continue;
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, in.readAllBytes());
                }
            }
        }
    }

    /**
     * A missing directory yields an empty list. The result is sorted by path so the order is the
     * same on every run.
     */
    static List<Path> aars(String dir) throws IOException {
        Path d = TARGET.resolve(dir);
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.list(d)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static List<Path> xmlFiles() throws IOException {
        try (Stream<Path> s = Files.walk(RES)) {
            // The walk is collected into a list before the stream closes, so callers can write
            // files while they iterate.
            return s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories. A missing directory
            // is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
