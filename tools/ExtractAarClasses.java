// Build tool: Maven puts no AAR on a class path, so the build takes each AAR's classes.jar out
// and unpacks its classes into the output folder (run by the pom at generate-sources). An AAR's
// classes read their resource ids from the library's R class, which an Android build makes from
// the AAR's R.txt; this tool makes and compiles those R classes too.
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Builds a class folder from every AAR found in the first argument's folder and writes it to the
 * second argument's folder. main unpacks each AAR's classes.jar. As it goes, it passes one shared
 * map to readRTxt, which adds that AAR's R.txt fields under the manifest's package. Only after
 * every AAR has been read does compileRClasses write one R.java per package and compile all of
 * them in a single compiler run, so AARs that share a package end up in one R class.
 */
public class ExtractAarClasses {
    public static void main(String[] args) throws IOException {
        // listFiles returns null when the first argument is not a readable folder, so the tool
        // then does nothing.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        Path out = Path.of(args[1]);
        if (aars == null) return;
        // package -> resource type -> field name -> declaration, from every AAR's R.txt
        Map<String, Map<String, Map<String, String>>> rClasses = new TreeMap<>();
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                readRTxt(zip, rClasses);
                ZipEntry classesJar = zip.getEntry("classes.jar");
                // An AAR without classes.jar still adds its R fields, because readRTxt has already
                // run.
                if (classesJar == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classesJar))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) continue;
                        Path target = out.resolve(entry.getName());
                        Files.createDirectories(target.getParent());
                        // Files.copy reads only the current jar entry. REPLACE_EXISTING lets a
                        // later AAR's class overwrite one with the same path, and the order of
                        // listFiles decides which class wins.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        compileRClasses(rClasses, out);
    }

    private static void readRTxt(ZipFile zip, Map<String, Map<String, Map<String, String>>> rClasses) throws IOException {
        ZipEntry rTxt = zip.getEntry("R.txt");
        ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
        if (rTxt == null || manifest == null) return;
        Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(manifest).readAllBytes()));
        // Without a package attribute in the manifest text, the AAR adds no R fields.
        if (!pkg.find()) return;
        // Lines such as "int attr barrierMargin 0x7f040001" and "int[] styleable Layout { 0x7f040001 }"
        for (String line : new String(zip.getInputStream(rTxt).readAllBytes()).split("\n")) {
            // The limit of 4 keeps an array's spaced value whole: "int[] styleable Layout {
            // 0x7f040001 }" gives f[3] = "{ 0x7f040001 }" and the value "new int[] { 0x7f040001
            // }".
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String value = f[0].equals("int[]") ? "new int[] " + f[3] : f[3];
            // A field repeated in the same package and type keeps the last declaration.
            // LinkedHashMap keeps the fields in R.txt order.
            rClasses.computeIfAbsent(pkg.group(1), p -> new TreeMap<>()).computeIfAbsent(f[1], t -> new LinkedHashMap<>())
                    .put(f[2], "public static " + f[0] + " " + f[2] + " = " + value + ";");
        }
    }

    private static void compileRClasses(Map<String, Map<String, Map<String, String>>> rClasses, Path out) throws IOException {
        if (rClasses.isEmpty()) return;
        // The sources go beside the output folder, not into it.
        Path sources = Files.createDirectories(out.resolveSibling("aar-r-sources"));
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        for (Map.Entry<String, Map<String, Map<String, String>>> r : rClasses.entrySet()) {
            StringBuilder src = new StringBuilder("package " + r.getKey() + ";\n\npublic final class R {\n");
            r.getValue().forEach((type, fields) -> {
                src.append("    public static final class ").append(type).append(" {\n");
                fields.values().forEach(field -> src.append("        ").append(field).append("\n"));
                src.append("    }\n");
            });
            Path file = Files.createDirectories(sources.resolve(r.getKey().replace('.', '/'))).resolve("R.java");
            Files.writeString(file, src.append("}\n"));
            args.add(file.toString());
        }
        // Null streams send compiler messages to the standard streams, and a nonzero result means
        // at least one R class failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("The AARs' R classes did not compile");
        }
    }
}
