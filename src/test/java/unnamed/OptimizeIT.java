/*
 * Tests -optimize on a model jar that -model has already deployed, and -optimize -update on the
 * application built after it. The first test compares version.info and the application jar's
 * modification time before and after, with a pause so that they can differ. The second edits the
 * deployed jar in place and clears Maven's local copy before optimizing.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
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
        // Pauses over a second so that file times and build stamps can differ.
        Thread.sleep(1100);

        Run run = Run.ok(dir, "-optimize", "-s", "IBS");
        // A successful optimize must not print this message.
        assertFalse(run.out, run.out.contains("Не удалось переместить"));
        String rebuilt = Run.entry(model, "version.info");
        assertTrue(rebuilt.startsWith("app.buildTimestamp="));
        assertNotEquals(built, rebuilt);
        String mappings = Run.entry(model, "META-INF/mappings.lst");
        assertTrue(mappings, mappings.contains("model/Client.hbm.xml") && mappings.contains("model/Account.hbm.xml"));

        run = Run.ok(dir, "-optimize", "-s", "IBS", "-update");
        assertTrue(run.out.contains("Обновление business-application прошло успешно"));
        assertTrue(app.lastModified() > appBuilt);
        assertTrue(Run.entries(app).contains("ru/fentetec/platform/business/impl/ClientMethods.class"));
    }

    /** A model jar whose version.info has no build time and that has no indexes folder is brought up to date whole. */
    @Test
    public void optimizeAddsTheBuildTimeAndNewFoldersToTheModel() throws Exception {
        File dir = Run.folder();
        Run.undeploy("business-model-IBS", ModelIT.VERSION);
        Run.ok(dir, "-model", "-s", "IBS");
        File model = Run.deployed("business-model-IBS", ModelIT.VERSION);
        // Rewrites version.info without a build time, then deletes indexes.xml before its folder,
        // since only an empty folder can be deleted.
        try (FileSystem jar = FileSystems.newFileSystem(model.toPath(), (ClassLoader) null)) {
            Files.write(jar.getPath("version.info"), "app.version=2026.12.0\n".getBytes(StandardCharsets.UTF_8));
            Path indexes = jar.getPath("ru/fentetec/platform/business/indexes");
            Files.delete(indexes.resolve("indexes.xml"));
            Files.delete(indexes);
        }
        // Clears Maven's local copy so the optimize must read the edited jar and not a cached one.
        FileUtils.deleteQuietly(new File(Run.M2, "business-model-IBS/" + ModelIT.VERSION));

        Run.ok(dir, "-optimize", "-s", "IBS");
        assertTrue(Run.entry(model, "version.info").contains("app.buildTimestamp="));
        assertTrue(Run.entries(model).contains("ru/fentetec/platform/business/indexes/indexes.xml"));
    }
}
