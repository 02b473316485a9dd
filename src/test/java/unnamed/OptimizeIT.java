package unnamed;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class OptimizeIT {

    @Test
    public void optimizeRebuildsTheModelAndUpdateRedeploysTheApplication() throws Exception {
        File dir = Run.folder();
        Run.undeploy("business-model-IBS", ModelIT.VERSION);
        Run.undeploy("business-application-IBS", ModelIT.VERSION);
        Run.ok(dir, "-model", "-s", "IBS");
        Run.ok(dir, "-app", "-s", "IBS");
        File model = Run.deployed("business-model-IBS", ModelIT.VERSION);
        File app = ApplicationIT.JAR;
        String built = Run.entry(model, "version.info");
        long appBuilt = app.lastModified();
        Thread.sleep(1100);

        Run.ok(dir, "-optimize", "-s", "IBS");
        String rebuilt = Run.entry(model, "version.info");
        assertTrue(rebuilt.startsWith("app.buildTimestamp="));
        assertNotEquals(built, rebuilt);
        String mappings = Run.entry(model, "META-INF/mappings.lst");
        assertTrue(mappings, mappings.contains("model/Client.hbm.xml") && mappings.contains("model/Account.hbm.xml"));

        Run run = Run.ok(dir, "-optimize", "-s", "IBS", "-update");
        assertTrue(run.out.contains("Обновление business-application прошло успешно"));
        assertTrue(app.lastModified() > appBuilt);
        assertTrue(Run.entries(app).contains("ru/fentetec/platform/business/impl/ClientMethods.class"));
    }
}
