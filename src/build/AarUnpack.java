import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: Maven puts no AAR on a class path. This unzips each AAR's classes.jar (and libs/*.jar)
 * into the class output folder, and writes an R.java per AAR package from its R.txt, with synthetic
 * ids (package byte 0x7e, never the app's) and styleable arrays sorted by id as aapt orders them.
 * Arguments: classes folder, generated source folder, the AAR files joined by the path separator.
 */
public class AarUnpack {
    /**
     * Keyed "type/name". Its size also numbers the next entry, so the low 16 bits count every name
     * of every type in order of first request, not per type.
     */
    private static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Numbers each type from 1 in order of first request; only its count is used to make the
     * number.
     */
    private static final Map<String, Integer> typeIds = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File classes = new File(args[0]);
        File sources = new File(args[1]);
        // Entries that aren't AARs, such as plain jars on the same path, are skipped. An empty
        // list splits into one empty string, which is skipped too.
        for (String aar : args[2].split(File.pathSeparator)) {
            if (aar.endsWith(".aar")) {
                unpack(new File(aar), classes, sources);
            }
        }
    }

    private static void unpack(File aar, File classes, File sources) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                // Only jar entries are copied; resources, assets and other AAR content stay
                // behind.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(entry), classes);
                }
            }
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            ZipEntry rTxt = zip.getEntry("R.txt");
            // An AAR without a manifest or R.txt gets no R, but by this point its classes are
            // already copied.
            if (manifest == null || rTxt == null) {
                return;
            }
            // Takes the first package="…" attribute in the manifest text; if none matches, no R is
            // written.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, manifest));
            if (m.find()) {
                writeR(m.group(1), read(zip, rTxt), sources);
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unzipJar(InputStream jar, File classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // META-INF is skipped so that the manifests and signature files of several jars don't
            // overwrite one another in the class folder.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            File out = new File(classes, entry.getName());
            out.getParentFile().mkdirs();
            // ZipInputStream reads only to the end of the current entry, so each copy takes one
            // file. A class already present, say from an earlier AAR, is replaced.
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One id per type and name across all AARs, as a merged app R would give. */
    private static int id(String type, String name) {
        // Example: a first call id("attr","bar") gives type 1 and entry 1, so 0x7e010001. A later
        // id("string","x") gives type 2 and, with one id already taken, entry 2, so 0x7e020002.
        // Asking for the same name again returns its first id.
        int type_ = typeIds.computeIfAbsent(type, t -> typeIds.size() + 1);
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7e000000 | (type_ << 16) | (ids.size() + 1));
    }

    private static void writeR(String pkg, String rTxt, File sources) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        Map<String, String[]> arrays = new LinkedHashMap<>();
        Map<String, List<String[]>> children = new HashMap<>();
        String lastArray = null;
        for (String line : rTxt.split("\n")) {
            // R.txt lines read "int type name value" or "int[] styleable name { values }". The
            // limit of 4 keeps the braced list in one piece, and lines with fewer fields, such as
            // blank ones, are skipped. trim also drops a trailing carriage return.
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) {
                continue;
            }
            if (p[0].equals("int[]")) {
                lastArray = p[2];
                // Example: "{ 0x01010000, 0x7f040001 }" becomes ["0x01010000", "0x7f040001"]. An
                // empty "{ }" leaves an empty string, hence the empty array.
                String values = p[3].replaceAll("[{}\\s]", "");
                arrays.put(lastArray, values.isEmpty() ? new String[0] : values.split(","));
                children.put(lastArray, new ArrayList<>());
            } else if (p[1].equals("styleable")) {
                // Index lines of a styleable follow its int[] line, so each one is filed under the
                // most recent array.
                children.get(lastArray).add(new String[]{p[2], p[3]});
            } else {
                // The AAR's own value in p[3] is ignored, and the constant gets the shared
                // synthetic id instead.
                types.computeIfAbsent(p[1], t -> new StringBuilder())
                        .append(String.format("        public static int %s = 0x%08x;%n", p[2], id(p[1], p[2])));
            }
        }
        StringBuilder styleable = new StringBuilder();
        for (Map.Entry<String, String[]> array : arrays.entrySet()) {
            String name = array.getKey();
            List<long[]> entries = new ArrayList<>();
            List<String[]> kids = children.get(name);
            for (int i = 0; i < kids.size(); i++) {
                // A child name is the array name, an underscore and the attribute, so
                // Foo_android_color gives android_color.
                String attr = kids.get(i)[0].substring(name.length() + 1);
                int index = Integer.parseInt(kids.get(i)[1]);
                // Attributes prefixed android_ keep the framework id read from the AAR's array at
                // the given index. All others get the synthetic attr id, the same one the attr
                // class holds.
                long value = attr.startsWith("android_")
                        ? Long.decode(array.getValue()[index]) : id("attr", attr);
                entries.add(new long[]{value, i});
            }
            // Numbering by sorted position keeps each index constant pointing at its attribute in
            // the written array. Example: Foo_bar (0x7e010001) and Foo_android_color (0x01010000)
            // come out as Foo_android_color = 0 and Foo_bar = 1.
            entries.sort(Comparator.comparingLong(e -> e[0]));
            StringJoiner values = new StringJoiner(", ", "{ ", " }");
            for (int i = 0; i < entries.size(); i++) {
                values.add(String.format("0x%08x", entries.get(i)[0]));
                // entries[i][1] is the child's position in R.txt, which recovers its name after
                // the sort.
                styleable.append(String.format("        public static int %s = %d;%n", kids.get((int) entries.get(i)[1])[0], i));
            }
            styleable.append(String.format("        public static int[] %s = %s;%n", name, values));
        }
        // styleable becomes one more inner class, placed alphabetically among the others by the
        // TreeMap.
        types.put("styleable", styleable);
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        }
        // The file goes under the package's folder path, the layout javac expects for source.
        File out = new File(sources, pkg.replace('.', '/') + "/R.java");
        out.getParentFile().mkdirs();
        Files.writeString(out.toPath(), java.append("}\n"));
    }
}
