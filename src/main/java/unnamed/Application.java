/*
 * Builds, packages and deploys the business application in the BusinessApplication directory,
 * driven by parsed schema, version, application and manifest parameters. run validates the version
 * and schema parameters, then start runs a fixed sequence: it loads the version template, runs Ant
 * download and optional upload steps, and generates and compiles sources with ddl2hbm, optionally
 * adding business-view sources. It then prepares the Maven pom, moves resource files, compiles
 * with Ant or a user script, parses the compile log, and packages, optionally repacks and deploys
 * the jar. versionMap is set in start and read by genViewSource, so that method must only run
 * after the versions are loaded. Any exception inside start ends the process with exit code 1.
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

/**
 * Сборка бизнес-приложения для проекта
 * <p>
 * Пример запуска:
 * <p>
 * java -jar buildmanager.jar -app
 */
@Parameters(commandDescription = "Сборка бизнес-приложения и установка конфигурационных параметров для запуска СП.")
public class Application implements BMCommand {

	/**
	 * Тип DDL2Hbm модуля
	 */
	private static final String TYPE = "BusinessApplication";

	/**
	 * Путь к файлам impl слоя
	 */
	private static final String BUS_APP_FULL_PATH = "BusinessApplication/src/main/java";

	/**
	 * Имя настроек проекта
	 */
	private static final String POM = "pom_app.xml";

	/**
	 * Имя xml конфига
	 */
	private static final String CONFIG = "config_app.xml";

	/**
	 * Имя xml build
	 */
	private static String BUILD_XML = "build.xml";

	/**
	 * Имя xml загрузки jar
	 */
	private static String DOWNLOAD_JAR_XML = "download_jar.xml";

	/**
	 * These names serve both as classpath resource names and as target file names when the files
	 * are extracted into the module tree.
	 */
	private static final String BLUEPRINT = "blueprint.xml";
	private static final String BAFACTORYIMPL = "BusinessApplicationFactoryImpl.java";
	private static final String BAFACTORYACTIVATOR = "BusinessApplicationFactoryActivator.java";

	/**
	 * Имя файла с версией зависимостей
	 */
	private static final String BUILD_PROPS = "build.properties";

	/**
	 * Ant file used only when the uploadInterface flag is set; it is extracted from the classpath
	 * only if no local copy exists.
	 */
	private static String UPLOAD_INTERFACE_XML = "build_upload.xml";

	

	/**
	 * Имя лог-файла
	 */
	private static final String LOG = "app_compile.txt";

	/**
	 * These paths are relative to the BusinessApplication directory; settings.xml and version.info
	 * are moved from the java tree to the resources tree before compilation.
	 */
	private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
	private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
	private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
	private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";

	/**
	 * The blueprint goes straight into target/classes, so it is placed after the Ant compile and
	 * before Maven packaging picks up the compiled output.
	 */
	private static final String BLUEPRINT_PATH = "/target/classes/OSGI-INF/blueprint/";
	private static final String BAFACTORY_PATH = "/src/main/java/ru/fentetec/platform/business/impl/";

	/**
	 * Hook names passed to Utils.userScripts: one runs before compilation, one can replace the Ant
	 * compile, and one runs after deploy.
	 */
	private static final String APP_BEFORE_COMPILE = "app_before_compile";
	private static final String APP_AFTER_COMPILE = "app_after_compile";
	private static final String APP_ANT = "app_ant";

	/**
	 * Замапленный version.properties файл проекта
	 */
	ArrayList<PropertiesXML.Property> versionMap;

	/**
	 * With the no-argument constructor, these field defaults are the objects JCommander fills
	 * through the delegate annotation.
	 */
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

	@ParametersDelegate
	private ParameterList.ApplicationParameters appParams = new ParameterList.ApplicationParameters();

	@ParametersDelegate
	private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

	public Application() {
	}

	/**
	 * Сборка бизнес-приложения и установка конфигурационных параметров для запуска СП
	 * @param sParams   параметры схемы
	 * @param vParams	версии
	 * @param appParams параметры приложения
	 * @param manifestParams параметры манифеста
	 */
	public Application(
									ParameterList.SchemaParameters sParams,
									ParameterList.VersionParameters vParams,
									ParameterList.ApplicationParameters appParams,
									ParameterList.MainfestParameters manifestParams) {
		// The arguments replace the default instances as given, with no null checks; run
		// dereferences vParams and sParams first.
		this.sParams = sParams;
		this.appParams = appParams;
		this.manifestParams = manifestParams;
		this.vParams = vParams;
	}

	/**
	 * Only the version and schema parameters are validated here; the application and manifest
	 * flags are read as they are.
	 */
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		start();
	}


	private void start() {
		try {
			Script script = new Script();
			PropertiesXML prop_xml = new PropertiesXML();

			try {
				System.out.println("Создание папки " + BUS_APP_FULL_PATH);
				FileUtils.forceMkdir(new File(BUS_APP_FULL_PATH));
			} catch (IOException e1) {
				// This exception is thrown inside the outer try of start, so the catch at its end
				// reports it and exits with code 1.
				throw new RuntimeException("Не удалось создать папку");
			}

			// путь и имя version.properties из параметра версий
			File props = new File(vParams.propsXml);

			// если нет локального version.properties, то создаем из шаблонного xml файла
			if (!props.exists()) {
				System.out.println("Распаковка " + vParams.propsXml);
				// The template comes from the classpath resource with the same name as the
				// configured path.
				Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
			}
			
			// загрузка версий проекта, чтение из version.properties в Map
			versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);

			// The download build file is produced from the version template first, because the Ant
			// call right after runs it from the working directory.
			prop_xml.init(vParams.propsXml, "BusinessApplication/" + DOWNLOAD_JAR_XML, sParams.schema);
			Utils.callAnt("./", sParams.schema, "BusinessApplication/" + DOWNLOAD_JAR_XML);
			
			// Optional upload step: the process exits with code 1 if Utils.error is set after the
			// Ant run.
			if (appParams.uploadInterface) {
				props = new File(UPLOAD_INTERFACE_XML);
				if (!props.exists())
					Utils.extractResources(UPLOAD_INTERFACE_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(UPLOAD_INTERFACE_XML));
				Utils.callAnt("./", sParams.schema, UPLOAD_INTERFACE_XML);
				if (Utils.error) {
					System.out.println("Произошла ошибка!");
					System.exit(1);
				}
			}
			
			// An existing BusinessApplication/build.xml is kept; it is generated from the template
			// only when absent.
			File build_xml = new File("BusinessApplication/" + BUILD_XML);			
			// загрузка build_xml
			if (!build_xml.exists()) {
				prop_xml.init(vParams.propsXml, "BusinessApplication/" + BUILD_XML, sParams.schema);
			}
			
			// замена параметров схемы в файлах config.xml, config_modules.xml, config_metadata.xml, config.properties
			script.init(new String[] { sParams.schema, "BusinessApplication", POM, CONFIG });
			// замена конфигурационных параметров в файлах config.xml, config_modules.xml,
			// config_metadata.xml
			File conf = new File(CONFIG);
			// configReplacer runs only when CONFIG is missing from the working directory, so an
			// existing config is left unchanged.
			if (!conf.exists())
				script.configReplacer();
			// These schema parameters are needed only by genViewSource, which exits if the map is
			// null or empty.
			Map<String, String> schemaParameters = script.getSchemaParameters();
			
			// загрузка ddl2hbm (если его еще нет)
			Utils.downloadDdl2hbm(versionMap);

			// генерация java сорцов на мета-модель по sql скрипту
			if (!appParams.noGen) Utils.startDdl2hbm(new String[] { CONFIG, "meth2source" });
			// компиляция сгенерированных файлов
			Utils.startDdl2hbm(new String[] { CONFIG, "source2class" });

			// если флаг view true, то только после компиляции скачиваем
			// core-metamodel-cache-starter и запускаем
			// генерацию сорцов бизнес-представлений с последующей компиляцией
			if (appParams.view) {
				// View sources are generated only after source2class has compiled the generated
				// sources, as the comment above requires.
				genViewSource(schemaParameters);
			}

			script.pomVersionReplacer();
			// The repository settings in pom.xml are updated using the PLATFORM2MCA version looked
			// up in versionMap.
			Utils.changeRepoPom("BusinessApplication/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
					
			Utils.userScripts(APP_BEFORE_COMPILE);
			

			
			try {
				System.out.println("Перемещение " + "BusinessApplication" + SETTING_OLD_PATH + " и " + "BusinessApplication" + VERSION_OLD_PATH + " в " + "BusinessApplication" + SETTING_NEW_PATH + " и " + "BusinessApplication" + VERSION_NEW_PATH);
				// The destinations are removed first because FileUtils.moveFile fails when the
				// target already exists; any IOException in this block exits with code 1.
				FileUtils.deleteQuietly(new File("BusinessApplication" + SETTING_NEW_PATH));
				FileUtils.deleteQuietly(new File("BusinessApplication" + VERSION_NEW_PATH));
				FileUtils.moveFile(new File("BusinessApplication" + SETTING_OLD_PATH), new File("BusinessApplication" + SETTING_NEW_PATH));
				FileUtils.moveFile(new File("BusinessApplication" + VERSION_OLD_PATH), new File("BusinessApplication" + VERSION_NEW_PATH));

				FileUtils.forceMkdir(new File("BusinessApplication" + BAFACTORY_PATH));
				// The factory sources are written into the impl package directory created just
				// above, so they compile together with the generated code.
				Utils.extractResources("BusinessApplication" + BAFACTORY_PATH + BAFACTORYIMPL, Thread.currentThread().getContextClassLoader().getResourceAsStream(BAFACTORYIMPL));
				Utils.extractResources("BusinessApplication" + BAFACTORY_PATH + BAFACTORYACTIVATOR, Thread.currentThread().getContextClassLoader().getResourceAsStream(BAFACTORYACTIVATOR));
			}	catch (IOException e) {
				System.out.println("Не удалось переместить settings.xml и version.info");
				e.printStackTrace();
				System.exit(1);
			}
			
			// Компиляция
			if (!Utils.userScripts(APP_ANT, BUILD_PROPS)) {
				// The Ant build runs only when the app_ant user script reports false, and it
				// writes LOG, which AppCompileLogParser reads next.
				Utils.callAnt("BusinessApplication", sParams.schema, BUILD_XML , LOG);
			}
			
			// вывод метатипов в которые попали ошибки, при помощи AppCompileLogParser
			Utils.startDdl2hbm(new String[] { CONFIG, "AppCompileLogParser", LOG, "-p" });
			
			try {
				// A failure to place the blueprint is only printed; packaging still continues.
				FileUtils.forceMkdir(new File("BusinessApplication" + BLUEPRINT_PATH));
				Utils.extractResources("BusinessApplication" + BLUEPRINT_PATH + BLUEPRINT, Thread.currentThread().getContextClassLoader().getResourceAsStream(BLUEPRINT));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// замена версии на osgi в основном файле манифеста 
			script.manifestVersionReplacer();			
						
			System.out.println("Деплой " + TYPE);
			
			// The osgiManifest flag chooses OSGi packaging over plain Maven packaging.
			if (manifestParams.osgiManifest)
				Utils.mvnOSGIPackage("BusinessApplication");
			else
				Utils.mvnPackage("BusinessApplication");
			
												
			// The jar name is taken from target after packaging; repacking runs only when
			// downloadJarRepack returns true, and deploy uses the same name.
			String jarName = Utils.getJarName("BusinessApplication/target");
			if (Utils.downloadJarRepack(versionMap))Utils.startJarRepack(jarName);
			Utils.mvnDeploy("BusinessApplication", jarName);

	
			Utils.userScripts(APP_AFTER_COMPILE);

			
		} catch (Exception e) {
			// Catches failures from every step of start, including the folder-creation
			// RuntimeException, and ends the process.
			System.out.println("Произошла ошибка!\n");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Генерация представления бизнес-методов
	 * @param schemaParameters параметры схемы
	 */
	private void genViewSource(Map<String, String> schemaParameters) {
		// загрузка core-metamodel-cache-starter
		Utils.downloadCoreMetaModelCacheStarter(versionMap);
		// запуск core-metamodel-cache-starter
		if (schemaParameters == null || schemaParameters.isEmpty()) { // не удалось считать параметры схемы
			// Exits before the cache starter is launched if the schema parameters could not be
			// read.
			System.out.println("Не удалось прочитать настройки схемы для core-metamodel-cache-starter!\n");
			System.exit(1);
		}
		// The working directory is the base for the mm folder and also for waiting on and stopping
		// the cache starter.
		String currentDirectory = System.getProperty("user.dir");
		Utils.startCoreMetaModelCacheStarter(schemaParameters, currentDirectory+File.separator+"mm");
		Utils.waitCoreMetaModelCacheStart(currentDirectory);
		// закачиваем compiler-runner и запускаем его
		Utils.downloadCompilerRunner(versionMap);
		// The compiler runner reads the metamodel from the local cache starter on
		// CACHE_STARTER_PORT, with an empty user and password.
		Map<String, String> metamodelSchemaParameters = new HashMap<>();
		metamodelSchemaParameters.put("host", "localhost");
		metamodelSchemaParameters.put("port", Utils.CACHE_STARTER_PORT);
		metamodelSchemaParameters.put("user", "");
		metamodelSchemaParameters.put("psw", "");
		// путь к папке с исходниками рабочего проекта
		String javaPath = Script.getJavaPath(CONFIG);
		// The source path comes from CONFIG; the remaining flags are passed to the runner
		// unchanged.
		Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, new String[]{ "-v", "-t", javaPath, "-b", "500" });
		Utils.stopCoreMetaModelCacheStarter(currentDirectory);		
	}

}
