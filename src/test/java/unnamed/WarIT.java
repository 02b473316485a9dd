/*
 * Integration tests that run the program's -war command with various flags and check the war files
 * it produces by their names and entries. build() prepares one folder that all tests share, and
 * emptyLib() clears its lib/ before each test so that downloaded libraries don't carry over from
 * one test into another. After each -war run in the shared folder, a test calls wars(), which
 * requires exactly one subfolder under wars/, moves that subfolder's files up into the shared
 * folder and deletes it, so the next run again starts with none. One test runs in a fresh
 * temporary folder, and one starts the jar directly to force a platform charset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** -war and its flags, after -model and -app in the same folder. */
public class WarIT {

    /**
     * Set once in build() and shared by every test; the war files moved here by wars() stay, since
     * only lib/ is cleared between tests.
     */
    static File dir;

    @BeforeClass
    public static void build() throws Exception {
        dir = Run.folder();
        Run.undeploy("business-model-IBS", ModelIT.VERSION);
        Run.undeploy("business-application-IBS", ModelIT.VERSION);
        Run.ok(dir, "-model", "-s", "IBS");
        Run.ok(dir, "-app", "-s", "IBS");
    }

    /** The libraries that -debug and -o download into lib/ come from each test's own run. */
    @Before
    public void emptyLib() {
        FileUtils.deleteQuietly(new File(dir, "lib"));
    }

    /** The files moved into the wars folder by the last run, which is emptied. */
    static List<String> wars() {
        File[] days = new File(dir, "wars").listFiles();
        // Passes only if every earlier run in dir had its folder removed by this method; a
        // leftover folder makes two entries and fails here.
        assertEquals(1, days.length);
        List<String> names = Arrays.asList(days[0].list());
        for (String name : names) {
            new File(days[0], name).renameTo(new File(dir, name));
        }
        // File.delete removes a directory only when it is empty, so this relies on every rename
        // above having succeeded.
        days[0].delete();
        return names;
    }

    @Test
    public void warHoldsTheSchemasJarsWebXmlAndVersion() throws Exception {
        Run.ok(dir, "-war", "-s", "IBS", "-deploy");
        List<String> wars = wars();
        assertTrue(wars.toString(), wars.contains("platform2mca-2026.12.0-IBS.war") && wars.contains("platform2mca-2026.12.0-IBS.deploy"));
        List<String> entries = Run.entries(new File(dir, "platform2mca-2026.12.0-IBS.war"));
        assertTrue(entries.contains("WEB-INF/lib/business-model-IBS-2026.12.0.jar"));
        assertTrue(entries.contains("WEB-INF/lib/business-application-IBS-2026.12.0.jar"));
        assertTrue(entries.contains("WEB-INF/lib/ojdbc8-21.9.0.0.jar"));
        assertTrue(entries.contains("WEB-INF/web.xml") && entries.contains("version.info"));
    }

    @Test
    public void warWithoutGlobalSettingsStopsBeforeBuilding() throws Exception {
        File empty = java.nio.file.Files.createTempDirectory("bm").toFile();
        Run run = Run.in(empty, "-war", "-s", "IBS", "-v", "PROD.xml");
        // Passing run.out as the message prints the program's output on failure; the empty folder
        // has no GlobalSettings.xml, and exit code 1 is expected.
        assertEquals(run.out, 1, run.code);
        // The PROD.xml named by -v must not be written, which shows the run stopped before
        // producing anything.
        assertFalse(new File(empty, "PROD.xml").exists());
    }

    @Test
    public void proxyWarLeavesOutTheSchemaAndOracleLibraries() throws Exception {
        Run.ok(dir, "-war", "-s", "IBS", "-no_schema", "-exclude_libs");
        // With -no_schema the war's name has no -IBS suffix and a different version, and it is the
        // run's only file.
        assertEquals(Arrays.asList("platform2mca-2.55.0.123.war"), wars());
        String entries = Run.entries(new File(dir, "platform2mca-2.55.0.123.war")).toString();
        assertTrue(entries.contains("WEB-INF/lib/platform2mca-2.55.0.jar"));
        assertFalse(entries, entries.contains("business-") || entries.contains("ojdbc8"));
    }

    /** In a project folder whose name is not in the charset of the platform the program runs on. */
    @Test
    public void debugWarCarriesTheRebelFilesInItsLibraries() throws Exception {
        File project = new File(dir, "проект");
        Run.write(new File(project, "GlobalSettings.xml"), Run.read(new File(dir, "GlobalSettings.xml")));
        // Started directly rather than through Run so that -Dfile.encoding=ISO-8859-1 applies, a
        // charset with no Cyrillic letters for the folder name; inheritIO shows the output, and
        // the exit code must be 0.
        assertEquals(0, new ProcessBuilder("java", "-Dfile.encoding=ISO-8859-1", "-jar", Run.JAR.getPath(), "-war", "-s", "IBS", "-debug")
                .directory(project).inheritIO().start().waitFor());
        // Called only to move the war up into dir and clear wars/; the names it returns are not
        // needed here.
        wars();
        File war = new File(dir, "platform2mca-2026.12.0-IBS.war");
        assertTrue(Run.entries(war).contains("WEB-INF/lib/business-model-IBS-2026.12.0.jar"));
        File model = new File(project, "lib/business-model-IBS-2026.12.0.jar");
        assertTrue(Run.entries(model).contains("rebel-remote.xml"));
        // The jar left in the project's lib/ must point at the project's own path, Cyrillic name
        // included.
        assertTrue(Run.entry(model, "rebel.xml").contains(project.getPath() + "/BusinessModel/target/classes"));
    }

    @Test
    public void osgiWarTakesTheDownloadedLibraries() throws Exception {
        Run.ok(dir, "-war", "-s", "IBS", "-o");
        // -o adds an -osgi suffix; the libraries in this war come from this run's own download
        // into lib/, which emptyLib cleared beforehand.
        assertEquals(Arrays.asList("platform2mca-2026.12.0-IBS-osgi.war"), wars());
        List<String> entries = Run.entries(new File(dir, "platform2mca-2026.12.0-IBS-osgi.war"));
        assertTrue(entries.contains("WEB-INF/lib/business-model-IBS-2026.12.0.jar"));
        assertTrue(entries.contains("WEB-INF/cda-settings.dtd"));
    }
}
