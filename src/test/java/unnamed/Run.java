/*
 * Test helper that starts target/buildmanager.jar in a child JVM inside a temp work folder and
 * returns its exit code and merged output. The other helpers prepare or inspect what the program
 * reads and writes. They copy the example settings, remove deployed module versions from both the
 * repository folder and Maven's local folder, add a classes row to the H2 database for the span of
 * a test class, and list or read zip entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * Starts target/buildmanager.jar as a user does, in a work folder, against the stand-ins of stubs/start.sh.
 */
class Run {

    /**
     * Absolute because each run's working folder is a temp folder, not the project folder.
     */
    static final File JAR = new File("target/buildmanager.jar").getAbsoluteFile();
    static final File REPO = new File("stubs/work/repo/repo/ibso").getAbsoluteFile();
    static final File M2 = new File(System.getProperty("user.home"), ".m2/repository/ibso");

    final int code;
    final String out;

    private Run(int code, String out) {
        this.code = code;
        this.out = out;
    }

    /** A new work folder holding the example GlobalSettings.xml, wars going to its wars/ folder. */
    static File folder() throws IOException {
        File dir = Files.createTempDirectory("bm").toFile();
        String settings = new String(Files.readAllBytes(new File("stubs/GlobalSettings.xml").toPath()), StandardCharsets.UTF_8);
        // Points /tmp/wars/ of the example settings at this folder's wars, so each work folder
        // keeps its own wars.
        write(new File(dir, "GlobalSettings.xml"), settings.replace("/tmp/wars/", dir.getAbsolutePath() + "/wars/"));
        return dir;
    }

    static Run in(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", JAR.getPath()));
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("buildmanager", ".log");
        // stderr is merged into stdout and written to a temp file rather than a pipe, so a full
        // pipe buffer cannot block the child.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new Run(p.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs and fails with the program's output unless it exits 0. */
    static Run ok(File dir, String... args) throws Exception {
        Run run = in(dir, args);
        assertEquals(run.out, 0, run.code);
        return run;
    }

    static void write(File file, String text) throws IOException {
        // Parent folders are created first so nested paths such as bundle or tests folders can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The deployed jar of an ibso module in the repository stand-in. */
    static File deployed(String artifactId, String version) {
        return new File(REPO, artifactId + "/" + version + "/" + artifactId + "-" + version + ".jar");
    }

    /** Removes a module's version from the repository stand-in and from Maven's local copy, which the jobs download from. */
    static void undeploy(String artifactId, String version) {
        // deleteQuietly ignores a missing folder, so undeploying a version never deployed does not
        // fail.
        FileUtils.deleteQuietly(new File(REPO, artifactId + "/" + version));
        FileUtils.deleteQuietly(new File(M2, artifactId + "/" + version));
    }

    /** A class in the stand-in schema's classes table for the time of a test class. */
    static ExternalResource schemaClass(String id) {
        return new ExternalResource() {
            @Override
            protected void before() {
                // The id is placed inside the SQL quotes as given; SYSDATE works because the URL
                // sets Oracle mode.
                sql("INSERT INTO classes VALUES ('" + id + "', SYSDATE)");
            }

            @Override
            protected void after() {
                sql("DELETE FROM classes WHERE id = '" + id + "'");
            }
        };
    }

    private static void sql(String statement) {
        // Each statement gets its own connection in JDBC's default auto-commit mode, so the row is
        // visible to the program's connections at once.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle", "IBS", "ibs")) {
            connection.createStatement().execute(statement);
        } catch (SQLException e) {
            // Rethrown unchecked so the rule's after method can call it.
            throw new IllegalStateException(e);
        }
    }

    static List<String> entries(File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(e.getName());
            }
            return names;
        }
    }

    static String entry(File zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry(name);
            // Returns null for an absent entry, so callers that call contains on the result get a
            // NullPointerException instead of false.
            return e == null ? null : new String(readAll(z, e), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(ZipFile z, ZipEntry e) throws IOException {
        try (java.io.InputStream in = z.getInputStream(e)) {
            return in.readAllBytes();
        }
    }
}
