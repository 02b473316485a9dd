/*
 * Builds a metamodel jar for the given schema and deploys it. After validating the parameters, it
 * makes sure the MetaModel directory and the properties XML exist, loads version properties, and
 * has Script prepare the config and pom. It then runs ddl2hbm with "meta2metamodel" and moves the
 * resulting metamodel.jar into MetaModel before deploying. The steps depend on each other's files,
 * so their order matters.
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
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка метамодели (только для DBI).")
public class MetaModel implements BMCommand {

    private static final String TYPE = "MetaModel";
    private static final String META_MODEL_FILE_NAME = "metamodel.jar";
    private static final String POM = "pom_metamodel.xml";
    private static final String CONFIG = "config_orm.xml";
    private static final String BUILD_PROPS = "build.properties";
    
    /**
     * Filled in start by propsXML.init, then read for the PLATFORM2MCA version and by
     * downloadDdl2hbm.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    
    @Override
    public void run() {
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }
    
    private void start() {
        Script script = new Script();
        PropertiesXML propsXML = new PropertiesXML();
        try {
            // forceMkdir also succeeds when the directory already exists.
            FileUtils.forceMkdir(new File(TYPE));
        } catch (IOException e1) {
            throw new RuntimeException("Не удалось создать директорию!", e1);
        }
        
        File props = new File(vParams.propsXml);
        // A file already on disk is preferred. Only when it is missing is the classpath resource
        // of the same name extracted.
        if (!props.exists()) {
            System.out.println("Распаковка " + vParams.propsXml);
            Utils.extractResources(vParams.propsXml,
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
        }

        versionMap = propsXML.init(vParams.propsXml, BUILD_PROPS, sParams.schema);
        script.init(new String[] { sParams.schema, TYPE, POM, CONFIG });

        File conf = new File(CONFIG);
        // Если файл конфигурации не найден
        if (!conf.exists()) {
            // An existing config_orm.xml is kept as it is; it is only generated when absent.
            script.configReplacer();
        }
        script.pomVersionReplacer();

        // The version passed here is looked up in versionMap under the PLATFORM2MCA key.
        Utils.changeRepoPom("MetaModel/pom.xml", "GlobalSettings.xml", 
            Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

        Utils.downloadDdl2hbm(versionMap);
        // Генерируем метамодель
        Utils.startDdl2hbm(new String[] { CONFIG, "meta2metamodel" });

        // The move below expects the generator to have left metamodel.jar in the working
        // directory.
        File mmFile = new File(TYPE + File.separator + META_MODEL_FILE_NAME);
        try {
            // moveFile fails when the destination already exists, so any jar left from an earlier
            // run is removed first.
            FileUtils.deleteQuietly(mmFile);
            FileUtils.moveFile(new File(META_MODEL_FILE_NAME), mmFile);
        } catch (IOException e) {
            throw new RuntimeException("Не удалось переместить " + META_MODEL_FILE_NAME, e);
        }
        Utils.mvnDeploy(TYPE, mmFile.getAbsolutePath(), false);
    }
}
