/*
 * Runs the program once with -all in a fresh work folder and checks that one set of flags reaches
 * three outputs. The deployed model jar has no constraints under -no_constraints but keeps its
 * indexes, the application jar holds generated classes, and the Settings folder gets its pool
 * settings and pom. A second identical run in the same folder must succeed and change the
 * version.info of both jars.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AllIT {

    @Test
    public void allBuildsModelApplicationAndSettingsWithOneSetOfFlags() throws Exception {
        File dir = Run.folder();
        File model = Run.deployed("business-model-IBS", ModelIT.VERSION);
        File app = ApplicationIT.JAR;
        Run.undeploy("business-model-IBS", ModelIT.VERSION);
        Run.undeploy("business-application-IBS", ModelIT.VERSION);
        Run.ok(dir, "-all", "-s", "IBS", "-no_constraints");
        String entries = Run.entries(model).toString();
        assertFalse(entries, entries.contains("constraints"));
        assertTrue(entries.contains("indexes/indexes.xml"));
        assertTrue(Run.entries(app).contains("ru/fentetec/platform/business/impl/ClientMethods.class"));
        assertTrue(new File(dir, "Settings/pool-settings.xml").exists() && new File(dir, "Settings/pom.xml").exists());
        String built = Run.entry(app, "version.info");
        String modelBuilt = Run.entry(model, "version.info");
        // Waits over a second so that a build time written into version.info can differ between
        // the two runs.
        Thread.sleep(1100);
        // a project folder is built again and again: the settings must not blank the folder's config_orm.xml
        Run.ok(dir, "-all", "-s", "IBS", "-no_constraints");
        assertNotEquals(built, Run.entry(app, "version.info"));
        assertNotEquals(modelBuilt, Run.entry(model, "version.info"));
    }
}
