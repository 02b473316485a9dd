/*
 * Tests the application commands against one work folder whose model is built once for the whole
 * class, while the schema holds an extra DEPOSIT class. model() undeploys and rebuilds the model
 * before any test, so every test reads the same folder. undeploy() removes the application and
 * interface jars before each test, so each assertion sees only what that test's run deployed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** -app with its flags, and -interface, after -model in the same folder, over a schema with a class more than stubs/db.sql gives it. */
public class ApplicationIT {

    /**
     * Shared by all tests; model() sets it before the first test runs.
     */
    static File dir;
    static final File JAR = Run.deployed("business-application-IBS", ModelIT.VERSION);
    static final File INTERFACE = Run.deployed("interface-IBS", "2.55.0");

    /**
     * Adds the DEPOSIT row before the class's first test and deletes it after the last, so
     * DepositMethods and DepositView can be generated from it.
     */
    @ClassRule
    public static final ExternalResource DEPOSIT = Run.schemaClass("DEPOSIT");

    @BeforeClass
    public static void model() throws Exception {
        dir = Run.folder();
        Run.undeploy("business-model-IBS", ModelIT.VERSION);
        Run.ok(dir, "-model", "-s", "IBS");
    }

    @Before
    public void undeploy() {
        Run.undeploy("business-application-IBS", ModelIT.VERSION);
        Run.undeploy("interface-IBS", "2.55.0");
    }

    @Test
    public void applicationIsBuiltAndDeployed() throws Exception {
        Run run = Run.ok(dir, "-app", "-s", "IBS");
        assertTrue(run.out.contains("meth2source"));
        List<String> entries = Run.entries(JAR);
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/BusinessApplicationFactoryImpl.class"));
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/BusinessApplicationFactoryActivator.class"));
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/DepositMethods.class"));
        assertTrue(entries.contains("OSGI-INF/blueprint/blueprint.xml"));
        assertTrue(Run.read(new File(dir, "app_compile.txt")).contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void viewsAreGeneratedAgainstTheMetamodelCache() throws Exception {
        Run.ok(dir, "-app", "-s", "IBS", "-view");
        assertTrue(Run.entries(JAR).contains("ru/fentetec/platform/business/views/DepositView.class"));
        // The connection must be refused: the test expects the cache process used by -view to be
        // stopped once the run exits.
        try (Socket cache = new Socket("localhost", 65482)) {
            throw new AssertionError("core-metamodel-cache-starter still serves");
        } catch (java.net.ConnectException stopped) {
            // stopped after the run
        }
    }

    @Test
    public void osgiBundleCarriesANewBundleVersionAndInterfaceIsUploaded() throws Exception {
        Run.ok(dir, "-app", "-s", "IBS", "-o", "-i_upload");
        String manifest = Run.entry(JAR, "META-INF/MANIFEST.MF");
        // The bundle version must be 1.0. followed by exactly ten digits, so a fixed or missing
        // qualifier fails.
        assertTrue(manifest, manifest.matches("(?s).*Bundle-Version: 1\\.0\\.\\d{10}.*"));
        assertTrue(Run.entries(INTERFACE).contains("ru/fentetec/platform/business/BusinessApplicationFactory.class"));
    }

    @Test
    public void interfaceCommandUploadsTheInterfaceLibrary() throws Exception {
        Run.ok(dir, "-interface", "-s", "IBS");
        assertTrue(Run.entries(INTERFACE).contains("ru/fentetec/platform/business/BusinessApplicationFactory.class"));
    }

    @Test
    public void sourceThatDoesNotCompileEndsTheBuild() throws Exception {
        File broken = new File(dir, "BusinessApplication/src/main/java/Broken.java");
        Run.write(broken, "class Broken { int x = ; }\n");
        // finally removes the broken source even when an assertion fails, because the folder is
        // shared with the other tests.
        try {
            // Run.in rather than Run.ok, since exit code 1 is expected; the output must lack
            // meth2source, which a successful build prints.
            Run run = Run.in(dir, "-app", "-s", "IBS", "-nogen");
            assertEquals(run.out, 1, run.code);
            assertFalse(run.out.contains("meth2source"));
            assertTrue(run.out.contains("Ошибка компиляции: [javac] " + broken.getPath() + ":1: error"));
        } finally {
            broken.delete();
        }
    }
}
