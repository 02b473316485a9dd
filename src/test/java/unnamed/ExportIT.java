/*
 * Tests the library transfer commands: -export packs modules into a zip, -bundle writes a pom
 * fragment and downloads modules, and -import deploys a zip into a second repository server. That
 * second server runs from a Java source in stubs on port 8091 over an empty temp folder for the
 * whole class. -export and -bundle read from the server on 8081. The helpers write snapshot builds
 * straight into the 8081 server's folder and build in-memory jars whose only content is pom
 * descriptors.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** -export, -bundle and -import, against the repository stand-in as Artifactory and as Nexus. */
public class ExportIT {

    /**
     * The server that -export and -bundle read from; the server on 8091 only receives imports.
     */
    static final String ARTIFACTORY = "http://localhost:8081/artifactory";
    static Process target;
    static File targetRepo;

    /** A second, empty repository stand-in to import into. */
    @BeforeClass
    public static void startTarget() throws Exception {
        targetRepo = Files.createTempDirectory("repo").toFile();
        target = new ProcessBuilder("java", "stubs/RepositoryServer.java", targetRepo.getPath(), "8091").inheritIO().start();
        // Polls the port up to 60 times, 500 ms apart, about 30 seconds; the method returns as
        // soon as a connection opens.
        for (int i = 0; i < 60; i++) {
            try (java.net.Socket s = new java.net.Socket("localhost", 8091)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopTarget() {
        target.destroy();
    }

    @Test
    public void exportZipsTheBackupModulesAndImportDeploysThemOnce() throws Exception {
        File dir = Run.folder();
        Run.ok(dir, "-export", "-u", ARTIFACTORY);
        // Entries go under export/ibso for ibso modules and export/other for the rest.
        File zip = new File(dir, "2.55.0.123.zip");
        List<String> entries = Run.entries(zip);
        assertTrue(entries.toString(), entries.contains("export/ibso/platform2mca-2.55.0.jar") && entries.contains("export/ibso/ddl2hbm-2.55.0.pom"));
        assertTrue(entries.contains("export/other/commons-lang-2.6.jar"));

        File into = Run.folder();
        Files.copy(zip.toPath(), new File(into, "libs.zip").toPath());
        // Opens the copied zip as a file system to add a jar in place; its descriptors name
        // aaa-dep and then shaded-lib, and the import is expected to deploy it as shaded-lib 1.0,
        // the last one.
        try (FileSystem libs = FileSystems.newFileSystem(new File(into, "libs.zip").toPath(), (ClassLoader) null)) {
            Files.write(libs.getPath("export/ibso/shaded-lib-1.0.jar"), jar("aaa-dep", "shaded-lib"));
        }
        Run first = Run.ok(into, "-import", "-f", "libs", "-u", "http://localhost:8091/artifactory/", "-i", "repo");
        // Seven deployments on the first import, shaded-lib among them; ibso modules land under
        // pdt/ibso and others under libs-releases-local with their own group path.
        assertEquals(7, count(first.out, "Деплоим библиотеку"));
        assertTrue(new File(targetRepo, "pdt/ibso/shaded-lib/1.0/shaded-lib-1.0.jar").exists());
        assertTrue(new File(targetRepo, "pdt/ibso/platform2mca/2.55.0/platform2mca-2.55.0.jar").exists());
        assertTrue(new File(targetRepo, "libs-releases-local/commons-lang/commons-lang/2.6/commons-lang-2.6.jar").exists());
        // Importing the same zip again must deploy nothing, so libraries already in the target are
        // skipped.
        Run second = Run.ok(into, "-import", "-f", "libs", "-u", "http://localhost:8091/artifactory/", "-i", "repo");
        assertEquals(0, count(second.out, "Деплоим"));

        // a library whose file name has no version
        try (FileSystem libs = FileSystems.newFileSystem(new File(into, "libs.zip").toPath(), (ClassLoader) null)) {
            Files.write(libs.getPath("export/ibso/tools.jar"), jar("tools"));
        }
        // With -repo nexus, ibso libraries go into the repository named by -ibso_repo and are
        // looked up through the search assets path; only the newly added tools.jar is deployed.
        Run nexus = Run.ok(into, "-import", "-f", "libs", "-u", "http://localhost:8091/repository/", "-repo", "nexus", "-i", "repo",
                "-ibso_repo", "nexus-ibso");
        assertEquals(1, count(nexus.out, "Деплоим"));
        // tools.jar has no version in its name, so version 1.0 comes from its embedded descriptor.
        assertTrue(new File(targetRepo, "nexus-ibso/ibso/tools/1.0/tools-1.0.jar").exists());
        assertTrue(nexus.out.contains("/service/rest/v1/search/assets?name=platform2mca"));
    }

    @Test
    public void bundleWritesTheFragmentAndDownloadsTheModules() throws Exception {
        File dir = Run.folder();
        // -d sets the outputDirectory written into each fragment entry, while the files themselves
        // land under bundle/ibso and bundle/other.
        Run.ok(dir, "-bundle", "-u", ARTIFACTORY, "-d", "bundles");
        String fragment = Run.read(new File(dir, "bundle/pom-fragment.xml"));
        assertTrue(fragment.contains("<destFileName>platform2mca-2.55.0.jar</destFileName>"));
        assertTrue(fragment.contains("<artifactId>commons-lang</artifactId>") && fragment.contains("<outputDirectory>bundles</outputDirectory>"));
        assertTrue(new File(dir, "bundle/ibso/platform2mca-2.55.0.jar").exists());
        assertTrue(new File(dir, "bundle/other/commons-lang-2.6.pom").exists());
    }

    @Test
    public void exportOfAVersionListWithAParentPomTakesMavensCopy() throws Exception {
        File dir = Run.folder();
        // A parent pom that lists platform2mca and commons-lang as dependencies, deployed with
        // Maven so the export can resolve the modules through it.
        Run.write(new File(dir, "parent.pom"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                + "<groupId>ibso</groupId><artifactId>platform-parent-pom-2mca</artifactId><version>2.55.0</version><packaging>pom</packaging>"
                + "<dependencies><dependency><groupId>ibso</groupId><artifactId>platform2mca</artifactId><version>2.55.0</version></dependency>"
                + "<dependency><groupId>commons-lang</groupId><artifactId>commons-lang</artifactId><version>2.6</version></dependency>"
                + "</dependencies></project>");
        assertEquals(0, new ProcessBuilder("mvn", "-B", "-q", "deploy:deploy-file", "-Dfile=parent.pom", "-DpomFile=parent.pom",
                "-Dpackaging=pom", "-Durl=" + ARTIFACTORY + "/libs-release-local", "-DrepositoryId=repo").directory(dir).inheritIO().start().waitFor());
        // The version list names only the version module and the parent pom, so the exported jars
        // must come from the parent's dependencies.
        Run.write(new File(dir, "PARENT.xml"), "<properties>\n<module groupId=\"ibso\" artifactId=\"platform2mca-version\" versionModule=\"2.55.0.123\" build=\"\"/>\n"
                + "<module groupId=\"ibso\" artifactId=\"platform-parent-pom-2mca\" versionModule=\"2.55.0\" build=\"\"/>\n</properties>\n");

        Run.ok(dir, "-export", "-v", "PARENT");
        List<String> entries = Run.entries(new File(dir, "2.55.0.123.zip"));
        assertTrue(entries.toString(), entries.contains("export/ibso/platform2mca-2.55.0.jar") && entries.contains("export/other/commons-lang-2.6.jar"));

        // -full writes a second zip, with a _mvn_repo suffix, laid out as
        // groupId/artifactId/version.
        Run.ok(dir, "-export", "-v", "PARENT", "-full");
        entries = Run.entries(new File(dir, "2.55.0.123_mvn_repo.zip"));
        assertTrue(entries.toString(), entries.contains("export/ibso/platform2mca/2.55.0/platform2mca-2.55.0.jar"));
        assertTrue(entries.contains("export/commons-lang/commons-lang/2.6/commons-lang-2.6.pom"));
    }

    /** Snapshot builds found in several repositories: the newest jar, and the newest pom of a library that has no jar. */
    @Test
    public void exportTakesTheNewestSnapshotBuild() throws Exception {
        // For both libraries the newest build sits in remote-snapshots, and an older one sits in
        // snapshots, so the choice must go by build and not by repository.
        snapshot("libs-snapshot-local", "snap", "20261201.101010-2.jar");
        snapshot("remote-snapshots", "snap", "20261202.101010-3.jar");
        snapshot("snapshots", "snap", "20261130.101010-1.jar");
        snapshot("libs-snapshot-local", "snap-parent", "20261201.101010-1.pom");
        snapshot("remote-snapshots", "snap-parent", "20261202.101010-2.pom");
        File dir = Run.folder();
        Run.write(new File(dir, "SNAP.xml"), "<properties>\n<module groupId=\"ibso\" artifactId=\"platform2mca-version\" versionModule=\"2.55.0.123\" build=\"\"/>\n"
                + "<module groupId=\"ibso\" artifactId=\"snap\" versionModule=\"1.0-SNAPSHOT\" build=\"backup\"/>\n"
                + "<module groupId=\"ibso\" artifactId=\"snap-parent\" versionModule=\"1.0-SNAPSHOT\" build=\"backup\"/>\n</properties>\n");

        Run.ok(dir, "-export", "-v", "SNAP", "-u", ARTIFACTORY);
        List<String> entries = Run.entries(new File(dir, "2.55.0.123.zip"));
        assertTrue(entries.toString(), entries.contains("export/ibso/snap-1.0-20261202.101010-3.jar"));
        assertTrue(entries.toString(), entries.contains("export/ibso/snap-parent-1.0-20261202.101010-2.pom"));
    }

    /** A build of a snapshot library in a repository of the stand-in, a jar with its pom beside it. */
    static void snapshot(String repository, String artifactId, String build) throws IOException {
        // Written straight into the 8081 server's folder, so the server lists the builds without a
        // deploy.
        File file = new File("stubs/work/repo/" + repository + "/ibso/" + artifactId + "/1.0-SNAPSHOT/" + artifactId + "-1.0-" + build);
        Run.write(file, build);
        // A jar build gets a pom of the same build name beside it; a pom build stands alone, as
        // for snap-parent.
        if (build.endsWith(".jar")) {
            Run.write(new File(file.getPath().replace(".jar", ".pom")), build);
        }
    }

    /** A jar with no pom beside it that carries the descriptors of these libraries, the last its own, as shaded jars do. */
    static byte[] jar(String... artifactIds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(bytes)) {
            for (String artifactId : artifactIds) {
                // Descriptors use the META-INF/maven/groupId/artifactId/pom.xml layout that Maven
                // writes into jars, each with version 1.0.
                jar.putNextEntry(new ZipEntry("META-INF/maven/ibso/" + artifactId + "/pom.xml"));
                jar.write(("<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion><groupId>ibso</groupId>"
                        + "<artifactId>" + artifactId + "</artifactId><version>1.0</version></project>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static int count(String text, String part) {
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // occurrences, even when the text ends with the part; the part is read as a regular
        // expression.
        return text.split(part, -1).length - 1;
    }
}
