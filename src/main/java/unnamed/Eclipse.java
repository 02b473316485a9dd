/*
 * Prepares a local settings directory and default configuration files needed to launch the
 * application. run validates the version and schema parameters before start, since start reads
 * propsXml and schema. start creates Settings/ and makes sure the properties XML is on disk,
 * extracting it from the classpath if missing. It then loads versionMap from that XML, which must
 * happen before the later getVersionProp calls. Next it unpacks the bundled configuration archive,
 * places config_orm.xml, updates the pom and writes version.info. A failed directory creation
 * throws a RuntimeException, while any failure in the later block prints a stack trace and exits
 * with status 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.configuration.Configuration;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.SettingHelper;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription =
    "Генерация конфигурационных параметров для запуска СП. "
    + "Файлы конфигурации генерируются со значениями по умолчанию.")
public class Eclipse implements BMCommand {

    /**
     * Relative to the working directory; the trailing slash lets file names be appended directly,
     * e.g. "Settings/" + CONFIG_ORM gives "Settings/config_orm.xml".
     */
    private static String SETTINGS_FOLDER = "Settings/";
    private static final String CONFIG_ORM = "config_orm.xml";

    /**
     * Filled by start from the properties XML and read there by Utils.getVersionProp to get the
     * version values.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    public Eclipse() {}

    /**
     * Lets parameters be supplied directly instead of through JCommander binding; run still
     * validates them.
     */
    public Eclipse(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams) {
        this.sParams = sParams;
        this.vParams = vParams;
    }

    @Override
    public void run() {
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start() {

        try {
            // Commons IO forceMkdir does nothing when the directory already exists, so repeated
            // runs do not fail here.
            FileUtils.forceMkdir(new File(SETTINGS_FOLDER));
        } catch (IOException e1) {
            throw new RuntimeException("Не удалось создать директорию!", e1);
        }

        // An existing file on disk is kept; only a missing one is extracted from the classpath
        // resource of the same name.
        File props = new File(vParams.propsXml);
        if (!props.exists()) {
            System.out.println("Распаковка " + vParams.propsXml);
            Utils.extractResources(vParams.propsXml,
                Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
        }

        versionMap = new PropertiesXML().init(vParams.propsXml, SETTINGS_FOLDER + CONFIG_ORM, sParams.schema);

        try {

            Utils.extractResources("LOCAL_CONFIGURATION.zip",
                Thread.currentThread().getContextClassLoader().getResourceAsStream("LOCAL_CONFIGURATION.zip"));
            Utils.unZip("LOCAL_CONFIGURATION.zip", "./");
            Configuration.main(new String[] {SETTINGS_FOLDER, vParams.propsXml, sParams.schema});

            // A config_orm.xml in the schema directory takes precedence over the bundled resource,
            // e.g. schema "abc" copies "abc/config_orm.xml" into "Settings/config_orm.xml".
            File fConfigORM = new File(sParams.schema + "/" + CONFIG_ORM);
            if (!fConfigORM.exists()) {
                Utils.extractResources(SETTINGS_FOLDER + CONFIG_ORM,
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_ORM));
            } else {
                FileUtils.copyFile(fConfigORM, new File(SETTINGS_FOLDER + CONFIG_ORM));
            }

            Utils.changeRepoPom(SETTINGS_FOLDER + "/pom.xml", "GlobalSettings.xml",
                Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
            SettingHelper.main(new String[] {sParams.schema, SETTINGS_FOLDER});

            // version.info is written in the working directory, then handed to insertRecord
            // together with the webapp source path.
            War.createVersionInfo(Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION), "version.info");
            SettingHelper.insertRecord(new File("version.info"), "src/main/webapp");
        } catch (Exception e) {
            System.out.println("Произошла ошибка!\n");
            e.printStackTrace();
            System.exit(1);
        }

    }
}
