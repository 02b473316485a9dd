/*
 * Tests -eclipse, which writes a Settings folder for the chosen schema, and -test, which writes
 * junit-settings.xml and a pom into a tests/IBS folder. Both tests check file content and then run
 * Maven validate on the written pom, so mvn must be on the path. -eclipse with an empty schema
 * must fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** -eclipse and -test: the local settings of the server and of its tests. */
public class SettingsIT {

    static final String URL = "jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle";

    @Test
    public void eclipseWritesTheSchemasSettings() throws Exception {
        File dir = Run.folder();
        Run.ok(dir, "-eclipse", "-s", "IBS");
        File settings = new File(dir, "Settings");
        String pool = Run.read(new File(settings, "pool-settings.xml"));
        assertTrue(pool, pool.contains("<maxPoolSize>30</maxPoolSize>") && pool.contains(URL));
        assertTrue(Run.read(new File(settings, "jaas-settings.xml")).contains("<realm>ibs</realm>"));
        assertTrue(Run.read(new File(settings, "junit-settings.xml")).contains(URL));
        assertTrue(Run.read(new File(settings, "config_orm.xml")).contains("<user>IBS</user>"));
        assertTrue(Run.read(new File(settings, "web.xml")).contains("version=\"3.1\""));
        for (String name : new String[] {"cda-settings.xml", "settings.xml", "jetty.xml", "log4j.properties"}) {
            assertTrue(name, new File(settings, name).exists());
        }
        // version.info goes into src/main/webapp of the work folder, outside Settings.
        assertTrue(Run.read(new File(dir, "src/main/webapp/version.info")).contains("app.buildNumber=123"));
        String pom = Run.read(new File(settings, "pom.xml"));
        assertTrue(pom.contains("<url>http://localhost:8081/artifactory/repo</url>"));
        // The validate phase checks that the written pom is complete without building anything.
        assertEquals(0, maven(settings, "validate"));
    }

    @Test
    public void eclipseWithoutSchemaStops() throws Exception {
        Run run = Run.in(Run.folder(), "-eclipse", "-s", "");
        assertNotEquals(0, run.code);
        assertTrue(run.out.contains("Не введена схема!"));
    }

    @Test
    public void testWritesThePomAndTheTestBuild() throws Exception {
        // The run's working folder is tests/IBS, two levels below the folder holding
        // GlobalSettings.xml.
        File dir = new File(Run.folder(), "tests/IBS");
        dir.mkdirs();
        Run.ok(dir, "-test", "-s", "IBS", "-sql", "select 1");
        String junit = Run.read(new File(dir, "junit-settings.xml"));
        // test.build must be eight digits, an underscore, six digits, another underscore and then
        // the -sql text, here select 1.
        assertTrue(junit, junit.matches("(?s).*<entry key=\"test.build\">\\d{8}_\\d{6}_select 1</entry>.*"));
        assertTrue(Run.read(new File(dir, "pom.xml")).contains("<artifactId>business-model-IBS</artifactId>"));
        assertEquals(0, maven(dir, "validate"));

        // the folder's own settings file, its test.build entry nested below the root
        Run.write(new File(dir, "junit-settings.xml"), "<settings><tests><entry key=\"test.build\"></entry></tests></settings>");
        Run.ok(dir, "-test", "-s", "IBS", "-sql", "select 2");
        assertTrue(Run.read(new File(dir, "junit-settings.xml")).contains("_select 2</entry>"));
    }

    static int maven(File dir, String goal) throws Exception {
        // inheritIO shows Maven's output in the test log; the result is Maven's exit code, 0 on
        // success.
        return new ProcessBuilder("mvn", "-B", "-q", goal).directory(dir).inheritIO().start().waitFor();
    }
}
