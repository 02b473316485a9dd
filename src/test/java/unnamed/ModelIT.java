package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** -model, -metamodel and -recompile. */
public class ModelIT {

    static final String VERSION = "2026.12.0";

    @Test
    public void modelIsBuiltAndDeployed() throws Exception {
        File dir = Run.folder();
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
        assertTrue(entries.contains("ru/fentetec/platform/business/constraints/constraints.xml"));
        assertTrue(entries.contains("ru/fentetec/platform/business/indexes/indexes.xml"));
        assertTrue(new File(jar.getPath().replace(".jar", ".pom")).exists());
    }

    @Test
    public void modelOfAnUnreachableSchemaBuildsWithoutConstraintsAndIndexes() throws Exception {
        File dir = Run.folder();
        File settings = new File(dir, "GlobalSettings.xml");
        Run.write(settings, Run.read(settings).replace("<schema name=\"proxy\">",
                "<schema name=\"OFF\"><url>jdbc:h2:tcp://localhost:1/off</url><user>OFF</user><psw>b2Zm</psw></schema>\n<schema name=\"proxy\">"));
        Run run = Run.ok(dir, "-model", "-s", "OFF", "-no_constraints", "-no_indexes");
        assertTrue(run.out.contains("Не удалось получить список прикладных Java-библиотек"));
        List<String> entries = Run.entries(Run.deployed("business-model-OFF", VERSION));
        assertTrue(entries.contains("ru/fentetec/platform/business/model/Client.class"));
        assertFalse(entries.toString(), entries.toString().contains("constraints") || entries.toString().contains("indexes"));
    }

    @Test
    public void metamodelIsDeployedAndOperationsRecompiled() throws Exception {
        File dir = Run.folder();
        File deployed = Run.deployed("metamodel-IBS", VERSION);
        deployed.delete();
        Run.ok(dir, "-metamodel", "-s", "IBS");
        assertTrue(Run.entries(deployed).contains("metamodel.lst"));

        Run run = Run.ok(dir, "-recompile", "-s", "IBS");
        assertTrue(run.out.contains("java -cp ddl2hbm.jar recompile config_app.xml"));
        assertTrue(Run.read(new File(dir, "recompile.log")).contains("jdbc:h2:tcp://localhost:9092/ibs"));
    }
}
