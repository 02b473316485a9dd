/*
 * Stand-in for the platform's jar-repack (not to be had outside the platform).
 * java -jar jar-repack.jar <jar>: rewrites the jar entry by entry, adding META-INF/repacked.txt.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class JarRepack {

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        File tmp = new File(jar.getPath() + ".repack");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.getName().equals("META-INF/repacked.txt")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    in.transferTo(out);
                }
            }
            out.putNextEntry(new ZipEntry("META-INF/repacked.txt"));
            out.write(("repacked " + new Date() + "\n").getBytes("UTF-8"));
        }
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("jar-repack: " + jar);
    }
}
