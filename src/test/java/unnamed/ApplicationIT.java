package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** -app with its flags, and -interface, after -model in the same folder. */
public class ApplicationIT {

    static File dir;
    static final File JAR = Run.deployed("business-application-IBS", ModelIT.VERSION);
    static final File INTERFACE = Run.deployed("interface-IBS", "2.55.0");

    @BeforeClass
    public static void model() throws Exception {
        dir = Run.folder();
        Run.ok(dir, "-model", "-s", "IBS");
    }

    @Test
    public void applicationIsBuiltAndDeployed() throws Exception {
        Run run = Run.ok(dir, "-app", "-s", "IBS");
        assertTrue(run.out.contains("meth2source"));
        List<String> entries = Run.entries(JAR);
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/BusinessApplicationFactoryImpl.class"));
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/BusinessApplicationFactoryActivator.class"));
        assertTrue(entries.contains("ru/fentetec/platform/business/impl/ClientMethods.class"));
        assertTrue(entries.contains("OSGI-INF/blueprint/blueprint.xml"));
        assertTrue(Run.read(new File(dir, "app_compile.txt")).contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void viewsAreGeneratedAgainstTheMetamodelCache() throws Exception {
        Run.ok(dir, "-app", "-s", "IBS", "-view");
        assertTrue(Run.entries(JAR).contains("ru/fentetec/platform/business/views/ClientView.class"));
        try (Socket cache = new Socket("localhost", 65482)) {
            throw new AssertionError("core-metamodel-cache-starter still serves");
        } catch (java.net.ConnectException stopped) {
            // stopped after the run
        }
    }

    @Test
    public void osgiBundleCarriesANewBundleVersionAndInterfaceIsUploaded() throws Exception {
        INTERFACE.delete();
        Run.ok(dir, "-app", "-s", "IBS", "-o", "-i_upload");
        String manifest = Run.entry(JAR, "META-INF/MANIFEST.MF");
        assertTrue(manifest, manifest.matches("(?s).*Bundle-Version: 1\\.0\\.\\d{10}.*"));
        assertTrue(Run.entries(INTERFACE).contains("ru/fentetec/platform/business/BusinessApplicationFactory.class"));
    }

    @Test
    public void interfaceCommandUploadsTheInterfaceLibrary() throws Exception {
        INTERFACE.delete();
        Run.ok(dir, "-interface", "-s", "IBS");
        assertTrue(INTERFACE.exists());
    }

    @Test
    public void sourceThatDoesNotCompileEndsTheBuild() throws Exception {
        File broken = new File(dir, "BusinessApplication/src/main/java/Broken.java");
        Run.write(broken, "class Broken { int x = ; }\n");
        try {
            Run run = Run.in(dir, "-app", "-s", "IBS", "-nogen");
            assertEquals(run.out, 1, run.code);
            assertFalse(run.out.contains("meth2source"));
            assertTrue(run.out.contains("Ошибка компиляции: [javac] " + broken.getPath() + ":1: error"));
        } finally {
            broken.delete();
        }
    }
}
