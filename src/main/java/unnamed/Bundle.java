/*
 * Runs the inherited export in "bundle" mode and then writes a Maven artifactItems XML fragment
 * that lists each exported library as a jar to copy into the destination folder. The constructor
 * points the inherited TARGET_FOLDER at "bundle", and start calls export before it builds the
 * fragment. The fragment is built from the inherited list and exportParams.destFolder and saved as
 * pom-fragment.xml in that folder.
 */
package unnamed;

import com.beust.jcommander.Parameters;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

import ru.fentetec.platform.configuration.utils.PropertiesXML;

@Parameters(commandDescription =
    "Выкачивать jar-ы, версий модулей с тегом bundle, по файлу из параметра -version.",
    hidden = true)
public class Bundle extends Export {

    /**
     * One artifactItem entry with CRLF line endings; plain text replacement fills each ${...}
     * placeholder for each library.
     */
    private static final String TEMPLATE = "<artifactItem>\r\n" + "    <groupId>${groupId}</groupId>\r\n"
            + "    <artifactId>${artifactId}</artifactId>\r\n" + "    <version>${version}</version>\r\n"
            + "    <type>jar</type>\r\n" + "    <overWrite>true</overWrite>\r\n"
            + "    <destFileName>${destFileName}</destFileName>\r\n"
            + "    <outputDirectory>${outputDirectory}</outputDirectory>\r\n" + "</artifactItem>\r\n";
    private static final String MODE = "bundle";

    private static Logger logger = Logger.getLogger(Bundle.class);

    public Bundle() {
        super();
        // Replaces the folder set by the superclass, so the fragment is written under "bundle".
        TARGET_FOLDER = MODE;
    }
    
    @Override
    public void start() {
        export(MODE);
        createArtifactItems();
    }

    private void createArtifactItems() {
        StringBuilder fragment = new StringBuilder("<artifactItems xmlns=\"http://maven.apache.org/POM/4.0.0\">\r\n");
        for (PropertiesXML.Property library : list) {
            // For example, artifactId "core" and version "1.2" give "core-1.2", which serves both
            // as the filter input and as destFileName "core-1.2.jar".
            String libraryName = library.getArtifactId().concat("-").concat(library.getVersion());
            // Parent entries are left out; the match runs on artifactId and version joined, so
            // "-parent" in either one skips the entry.
            if (libraryName.contains("-parent")) {
                continue;
            }
            fragment.append(TEMPLATE
                    .replace("${groupId}", library.getGroupId())
                    .replace("${artifactId}", library.getArtifactId())
                    .replace("${version}", library.getVersion())
                    .replace("${destFileName}", libraryName.concat(".jar"))
                    .replace("${outputDirectory}", exportParams.destFolder));
        }
        fragment.append("</artifactItems>\r\n");
        // The path is relative to the working directory, as in "bundle/pom-fragment.xml".
        File file = new File(TARGET_FOLDER.concat("/pom-fragment.xml"));
        logger.info("Записывается фрагмент pom-файла: " + file.getAbsolutePath());
        try (Writer writer = new FileWriter(file)) {
            writer.write(fragment.toString());
        } catch (Exception e) {
            logger.error("Не удалось сохранить файл: " + e.getMessage(), e);
            // Any write failure ends the process with status 1 instead of returning to start.
            System.exit(1);
        }
    }

}
