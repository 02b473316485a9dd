/*
 * Builds a test pom.xml for one schema from a properties XML and build.properties, then edits it
 * in place. After the schema and version parameters are validated, the properties XML is extracted
 * from classpath resources if missing and GlobalSettings.xml is copied into the working directory.
 * The version list from the properties drives pom creation. Script then replaces versions and the
 * build tag, and the repository is taken from the local GlobalSettings.xml copy.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Генерация pom.xml и junit-settings.xml для запуска тестов 2 MCA
 */
@Parameters(
        commandDescription = "Генерация pom.xml и junit-settings.xml для запуска тестов 2 MCA.",
        hidden = true
)
public class Tests implements BMCommand {

    private static final String POM = "pom.xml";
    private static final String BUILD_PROPS = "build.properties";
    private static final String JUNIT_SETTINGS = "junit-settings.xml";

    /**
     * Filled in start and read again to look up the PLATFORM2MCA version for the repository swap.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.TestParameters testParams = new ParameterList.TestParameters();

    @Override
    public void run() {
        // Both checks run before start, which reads propsXml and schema.
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start() {
        Script script = new Script();

        PropertiesXML prop_xml = new PropertiesXML();
        // Resolved against the working directory, two levels up.
        File globalSettings = new File("../../GlobalSettings.xml");
        File props = new File(vParams.propsXml);

        // An existing file is kept as it is.
        if (!props.exists()) {
            System.out.println("\tРаспаковка PROPS_XML");
            Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
        }
        try {
            // The true flag keeps the file date; on failure start returns before any pom.xml is
            // written.
            FileUtils.copyFileToDirectory(globalSettings, new File("./"), true);
        } catch (IOException e) {
            System.out.println("Не удалось открыть GlobalSettings.xml по пути " + globalSettings.getAbsolutePath());
            return;
        }
        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);
        PomConfigurator.createTestPomXml(versionMap, POM, sParams.schema);
        // Must run before the replacer calls below.
        script.init(new String[]{sParams.schema, "./", POM, JUNIT_SETTINGS});
        System.out.println("\tЗамена версий в pom.xml.");
        script.pomVersionReplacer();
        System.out.println("\tПодмена репозитория в pom.xml из GlobalSettings.xml");
        // Reads the copy made above by its bare name.
        Utils.changeRepoPom(POM, "GlobalSettings.xml", Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
        script.testBuildTagReplacer(testParams.sql);
    }
}
