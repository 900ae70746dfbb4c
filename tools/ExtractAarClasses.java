// Build tool: Maven puts no AAR on a class path, so the build takes each AAR's classes.jar out
// and unpacks its classes into the output folder (run by the pom at generate-sources).
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ExtractAarClasses {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        Path out = Path.of(args[1]);
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classesJar = zip.getEntry("classes.jar");
                if (classesJar == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classesJar))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) continue;
                        Path target = out.resolve(entry.getName());
                        Files.createDirectories(target.getParent());
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
