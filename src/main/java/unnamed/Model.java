/*
 * Builds and deploys the business-model jar for one schema as a fixed sequence of steps. It loads
 * version properties into versionMap, lets Script prepare the BusinessModel project, and generates
 * mapping sources with ddl2hbm. It can also add constraint and index resources. It then relocates
 * two files, runs Maven packaging, and deploys the jar. Each step depends on files left by the
 * earlier ones, so the order in start must be kept.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(
        commandDescription = "Сборка бизнес-модели."
)
public class Model implements BMCommand{
    private static String TYPE = "BusinessModel";
    private static final String POM  = "pom_model.xml" ;
    private static final String CONFIG = "config_orm.xml";
    private static final String BUILD_PROPS = "build.properties";
    //Для перемещения файлов из /src/main/java в /src/main/resources
    private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
    private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
    private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
    private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";
    /**
     * Names of the user script hooks: the first runs before Maven packaging and the second after
     * deployment.
     */
    private static final String ORM_BEFORE_COMPILE = "orm_before_compile";
    private static final String ORM_AFTER_COMPILE = "orm_after_compile";
  
    /**
     * Filled in start from the properties XML; the download helpers and startCompilerRunner read
     * it, so it must be loaded before they run.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    /**
     * JCommander merges the options of each delegated parameter group into this command's own
     * options.
     */
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.ModelParameters modelParams = new ParameterList.ModelParameters();

    @ParametersDelegate
    private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

    public Model() {
    }

    /**
     * Lets a caller pass parameter groups it already holds instead of having them parsed for this
     * command.
     */
    public Model(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,  ParameterList.ModelParameters modelParams, ParameterList.MainfestParameters manifestParams) {
        this.sParams = sParams;
        this.modelParams = modelParams;
        this.manifestParams = manifestParams;
        this.vParams = vParams;
    }


    @Override
    public void run() {
        // Validation runs first, so bad version or schema options fail before any directory or
        // file is created.
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private  void start(){
        
        Script script = new Script();
        PropertiesXML prop_xml = new PropertiesXML();
        try {
            // All later relative paths such as BusinessModel/pom.xml assume this directory exists.
            FileUtils.forceMkdir(new File(TYPE));
        } catch (IOException e1) {
            throw new RuntimeException("Не удалось создать директорию!");
        }

        File props = new File(vParams.propsXml);
        // A properties XML already in the working directory is used as is; only a missing one is
        // extracted from the classpath resource of the same name.
        if (!props.exists()) {
            System.out.println("Распаковка " + vParams.propsXml);
            Utils.extractResources( vParams.propsXml, Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream( vParams.propsXml ));
        }
        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);



        script.init(new String[]{sParams.schema, TYPE, POM, CONFIG});

        File conf = new File(CONFIG);
        // An existing config_orm.xml is kept; Script generates one only when it is missing.
        if (!conf.exists()){
            script.configReplacer();
        }
        Utils.downloadDdl2hbm(versionMap);
        // The mapping DTD is extracted next to the other files before ddl2hbm runs.
        Utils.extractResources("hibernate-mapping-3.0.dtd", Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("hibernate-mapping-3.0.dtd"));
        Utils.startDdl2hbm(new String[]{"config_orm.xml", "meta2class"});
        // Constraint and index generation each run unless switched off by their own model option,
        // and each writes into its own resources folder.
        if (!modelParams.noConstraints){
            startCompilerRunner(script, "-c", "/src/main/resources/ru/fentetec/platform/business/constraints/");
        }
        if (!modelParams.noIndexes) {
            startCompilerRunner(script, "-i", "/src/main/resources/ru/fentetec/platform/business/indexes/");
        }

        script.pomVersionReplacer();

        Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
        Utils.userScripts(ORM_BEFORE_COMPILE);

        try {
            System.out.println("Перемещение "+ TYPE +SETTING_OLD_PATH+" и "+TYPE+VERSION_OLD_PATH+ " в " + TYPE +SETTING_NEW_PATH+" и "+TYPE+VERSION_NEW_PATH);
            // FileUtils.moveFile throws when the destination already exists, so stale copies in
            // resources are deleted first. Any failure here is only logged, and packaging still
            // goes ahead.
            FileUtils.deleteQuietly(new File(TYPE+SETTING_NEW_PATH));
            FileUtils.deleteQuietly(new File(TYPE+VERSION_NEW_PATH));
            FileUtils.moveFile(new File(TYPE+SETTING_OLD_PATH), new File(TYPE+SETTING_NEW_PATH));
            FileUtils.moveFile(new File(TYPE+VERSION_OLD_PATH), new File(TYPE+VERSION_NEW_PATH));
        } catch (IOException e) {
            System.out.println("Не удалось переместить settings.xml и version.info");
            e.printStackTrace();
        }

        System.out.println("Maven package " + TYPE);
        // The OSGi manifest option selects a different Maven packaging call for the same project
        // directory.
        if (manifestParams.osgiManifest) {
            Utils.mvnOSGIPackage(TYPE);
        } else {
            Utils.mvnPackage(TYPE);
        }
        
        // The jar found in target is the one repacked and deployed below.
        String jarName = Utils.getJarName(TYPE+"/target");

        // Repacking happens only when the repack tool download helper returns true.
        if(Utils.downloadJarRepack(versionMap)){
            Utils.startJarRepack(jarName);
        }

        Utils.mvnDeploy(TYPE, jarName);
        Utils.userScripts(ORM_AFTER_COMPILE);
    }

    /**
     * If downloading the compiler runner throws a RuntimeException, the step is skipped with a
     * message and the build continues. The metamodel connection map is filled with fixed literal
     * values rather than taken from the schema parameters.
     */
    private void startCompilerRunner(Script script, String flag, String path) {
        try {
            Utils.downloadCompilerRunner(versionMap);
        } catch (RuntimeException e){
            System.out.println("Игнорируем режим сборки прикладных ограничения в модель.");
            return;
        }
        Map<String, String> schemaParameters = script.getSchemaParameters();
        Map<String, String> metamodelSchemaParameters = new HashMap<String, String>();
        metamodelSchemaParameters.put("host", "empty");
        metamodelSchemaParameters.put("port", "empty");
        metamodelSchemaParameters.put("user", "");
        metamodelSchemaParameters.put("psw", "");
        // The target folder is made absolute by prefixing the Java path that Script derives from
        // config_orm.xml.
        path = Script.getJavaPath(CONFIG)+path;
        Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, new String[]{flag, "-t", path, "-b", "500"});
    }
}
