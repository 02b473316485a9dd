/*
 * Tests the model commands in fresh work folders while the schema holds an extra DEPOSIT class.
 * VERSION is the module version that the other test classes also use to find and remove deployed
 * jars. One test checks build.properties, the pre-compile script hook, the jar contents and its
 * pom; another adds a MODELER schema to the settings; the last deploys the metamodel twice and
 * recompiles operations.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** -model, -metamodel and -recompile, over a schema that holds a class more than stubs/db.sql gives it. */
public class ModelIT {

    static final String VERSION = "2026.12.0";

    @ClassRule
    public static final ExternalResource DEPOSIT = Run.schemaClass("DEPOSIT");

    @Test
    public void modelIsBuiltAndDeployed() throws Exception {
        File dir = Run.folder();
        Run.undeploy("business-model-IBS", VERSION);
        // The program is expected to run this script in the work folder before compiling;
        // before.txt shows that it ran.
        Run.write(new File(dir, "orm_before_compile.sh"), "echo before > before.txt\n");
        Run.ok(dir, "-model", "-s", "IBS");

        String props = Run.read(new File(dir, "build.properties"));
        assertTrue(props, props.contains("commons-codec-version=1.15"));
        assertFalse(props.contains("commons-collections"));
        assertTrue(new File(dir, "before.txt").exists());

        File jar = Run.deployed("business-model-IBS", VERSION);
        List<String> entries = Run.entries(jar);
        assertTrue(entries.toString(), entries.contains("settings.xml") && entries.contains("version.info"));
        assertTrue(entries.contains("ru/fentetec/platform/business/model/Client.class"));
        assertTrue(entries.contains("ru/fentetec/platform/business/model/Deposit.class"));
        // The constraint and index names follow the DEPOSIT class added by the rule.
        assertTrue(Run.entry(jar, "ru/fentetec/platform/business/constraints/constraints.xml").contains("PK_DEPOSIT"));
        assertTrue(Run.entry(jar, "ru/fentetec/platform/business/indexes/indexes.xml").contains("IX_DEPOSIT_ID"));
        assertTrue(new File(jar.getPath().replace(".jar", ".pom")).exists());
    }

    @Test
    public void modelBuildsWithoutJavaLibrariesConstraintsAndIndexes() throws Exception {
        File dir = Run.folder();
        File settings = new File(dir, "GlobalSettings.xml");
        // Adds a MODELER schema entry before the proxy entry, with the same database URL but
        // another user, so that -s MODELER can select it.
        Run.write(settings, Run.read(settings).replace("<schema name=\"proxy\">", "<schema name=\"MODELER\">"
                + "<url>jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle</url><user>MODELER</user><psw>bW9kZWxlcg==</psw></schema>\n<schema name=\"proxy\">"));
        Run.undeploy("business-model-MODELER", VERSION);
        Run run = Run.ok(dir, "-model", "-s", "MODELER", "-no_constraints", "-no_indexes");
        // That user cannot list the Java libraries; the build is expected to warn and go on.
        assertTrue(run.out.contains("Не удалось получить список прикладных Java-библиотек"));
        List<String> entries = Run.entries(Run.deployed("business-model-MODELER", VERSION));
        assertTrue(entries.contains("ru/fentetec/platform/business/model/Deposit.class"));
        assertFalse(entries.toString(), entries.toString().contains("constraints") || entries.toString().contains("indexes"));
    }

    @Test
    public void metamodelIsDeployedAndOperationsRecompiled() throws Exception {
        File dir = Run.folder();
        Run.undeploy("metamodel-IBS", VERSION);
        Run.ok(dir, "-metamodel", "-s", "IBS");
        assertTrue(Run.entry(Run.deployed("metamodel-IBS", VERSION), "metamodel.lst").contains("Deposit"));
        // A second metamodel run in the same folder must also exit 0.
        Run.ok(dir, "-metamodel", "-s", "IBS");

        Run run = Run.ok(dir, "-recompile", "-s", "IBS");
        assertTrue(run.out.contains("java -cp ddl2hbm.jar recompile config_app.xml"));
        String log = Run.read(new File(dir, "recompile.log"));
        assertTrue(log, log.contains("jdbc:h2:tcp://localhost:9092/ibs") && log.contains("Deposit"));
    }
}
