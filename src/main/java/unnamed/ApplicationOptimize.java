/*
 * Recompiles the business application in optimization mode using config_app_optimize.xml, skipping
 * the source generation step that Application performs. start loads versions, sets VERSION from
 * them, prepares config and manifest, compiles with ddl2hbm, moves resource files, and runs Ant
 * with -Doptimization=true, adding -Dupdate=true in update mode. In update mode it then deploys
 * the prebuilt jar from ../lib and prints Classes.txt if present. Otherwise it exits with code 1
 * if Utils.error is set. The same before, Ant and after user-script hooks as in Application run at
 * matching points.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class ApplicationOptimize {

	/**
	 * Папка с файлами бизнес-приложения
	 */
	private static final String APP_DIR = "BusinessApplication";
	/**
	 * Путь к файлам impl слоя
	 */
	private static final String BUS_APP_FULL_PATH = APP_DIR + "/src/main/java";

	/**
	 * Версия business-application-***.jar
	 */
	private static String VERSION = "PROD";

	/**
	 * Имя настроек проекта
	 */
	private static final String POM = "pom_app.xml";
	/**
	 * Имя xml конфига
	 */
	private static final String CONFIG = "config_app_optimize.xml";
	/**
	 * Имя файла с версией зависимостей
	 */
	private static final String BUILD_PROPS = "build.properties";

	/**
	 * These hook names match Application, so the same user scripts run for both build modes.
	 */
	private static final String APP_BEFORE_COMPILE = "app_before_compile";
	private static final String APP_AFTER_COMPILE = "app_after_compile";
	private static final String APP_ANT = "app_ant";
	/**
	 * Имя лог-файла
	 */
	private static final String LOG = "app_compile.txt";
	/**
	 * Имя xml build
	 */
	private static String BUILD_XML = "build.xml";
	/**
	 * Paths are relative to APP_DIR; settings.xml and version.info move from the java tree to the
	 * resources tree.
	 */
	private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
	private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
	private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
	private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";

	/**
	 * Замапленный version.properties файл проекта
	 */
	ArrayList<PropertiesXML.Property> versionMap;

	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

	@ParametersDelegate
	private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();


	/**
	 * This is the only constructor, so the caller must supply all three parameter objects; they
	 * are stored as given.
	 */
	public ApplicationOptimize(
									ParameterList.SchemaParameters sParams,
									ParameterList.VersionParameters vParams,
									ParameterList.OptimizeParameters optimizeParams) {
		this.sParams = sParams;
		this.optimizeParams = optimizeParams;
		this.vParams = vParams;
	}

	/**
	 * There is no outer catch, so exceptions from the utility calls propagate to the caller except
	 * where the code exits explicitly.
	 */
	public void start() {

		Script script = new Script();
		PropertiesXML prop_xml = new PropertiesXML();


		try {
			FileUtils.forceMkdir(new File(BUS_APP_FULL_PATH));
		} catch (IOException e1) {
			throw new RuntimeException("Не удалось создать директорию!");
		}

		// путь и имя version.properties из параметра версий
		File props = new File(vParams.propsXml);

		// если нет локального version.properties, то создаем из шаблонного xml файла
		if (!props.exists()) {
			Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
		}
		// загрузка версий проекта, чтение из version.properties в Map
		versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);
		// Unlike Application, build.xml is generated here whether or not it already exists.
		prop_xml.init(vParams.propsXml, APP_DIR + "/" + BUILD_XML, sParams.schema);
		// Replaces the PROD default with the BUSINESS_APP version; update mode uses it to build
		// the deployed jar path.
		VERSION = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP);

		// замена параметров схемы в файлах config.xml, config_modules.xml, config_metadata.xml, config.properties
		script.init(new String[] { sParams.schema, APP_DIR, POM, CONFIG });

		// замена конфигурационных параметров в файлах config.xml, config_modules.xml, config_metadata.xml
		File conf = new File(CONFIG);
		if (!conf.exists())
			script.configReplacer();

		// The manifest version is replaced before compilation here, whereas Application does it
		// after compiling.
		script.manifestVersionReplacer();

		// загрузка ddl2hbm (если его еще нет)
		Utils.downloadDdl2hbm(versionMap);

		// компиляция сгенерированных файлов
		Utils.startDdl2hbm(new String[] { CONFIG, "source2class" });

		Utils.userScripts(APP_BEFORE_COMPILE);

		try {
			System.out.println("Перемещение " + APP_DIR + SETTING_OLD_PATH + " и " + APP_DIR + VERSION_OLD_PATH + " в " + APP_DIR + SETTING_NEW_PATH + " и " + APP_DIR
							+ VERSION_NEW_PATH);

			// Old targets are removed because moveFile fails on an existing destination; an
			// IOException here is only printed, and the build goes on.
			FileUtils.deleteQuietly(new File(APP_DIR + SETTING_NEW_PATH));
			FileUtils.deleteQuietly(new File(APP_DIR + VERSION_NEW_PATH));
			FileUtils.moveFile(new File(APP_DIR + SETTING_OLD_PATH), new File(APP_DIR + SETTING_NEW_PATH));
			FileUtils.moveFile(new File(APP_DIR + VERSION_OLD_PATH), new File(APP_DIR + VERSION_NEW_PATH));

		} catch (IOException e) {
			System.out.println("Не удалось переместить settings.xml и version.info");
			e.printStackTrace();
		}

		System.out.println("Распаковка " + APP_DIR + "/" + BUILD_XML);
		// The classpath build.xml overwrites the copy generated earlier, then prop_xml.init is run
		// on it again.
		Utils.extractResources(APP_DIR + "/" + BUILD_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(BUILD_XML));
		prop_xml.init(vParams.propsXml, APP_DIR + "/" + BUILD_XML, sParams.schema);

		// The flag is reset so that the final check only sees errors from the compile step onward.
		Utils.error = false;
		// Компиляция
		if (!Utils.userScripts(APP_ANT, BUILD_PROPS)) {
			// The options are appended to the build file argument; with update set this gives
			// "build.xml -Doptimization=true -Dupdate=true".
			Utils.callAnt(APP_DIR, sParams.schema, BUILD_XML + " -Doptimization=true" + (optimizeParams.update ? " -Dupdate=true" : ""), LOG);
		}

		// вывод метатипов в которые попали ошибки, при помощи AppCompileLogParser
		Utils.startDdl2hbm(new String[] { CONFIG, "AppCompileLogParser", LOG });


		if (optimizeParams.update) {
			// деплой обновленного jar'a

			try {
				script.pomVersionReplacer();
				Utils.changeRepoPom(APP_DIR + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
				// The jar path is built from schema and VERSION, e.g. schema S and version PROD
				// give ../lib/business-application-S-PROD.jar.
				Utils.mvnDeploy(APP_DIR, "../lib/business-application-" + sParams.schema + "-" + VERSION + ".jar");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

			System.out.println("Обновление business-application прошло успешно");

			// Classes.txt is optional; if it exists in the working directory, each of its lines is
			// printed.
			File classes = new File("Classes.txt");

			if (classes.exists()) {
				System.out.println("Внимание!!! Изменились следующие типы:");
				RandomAccessFile raf = null;
				String str = "";

				try {
					raf = new RandomAccessFile("Classes.txt", "r");
				} catch (FileNotFoundException e) {
					throw new RuntimeException("Не найден файл: " + "Classes.txt");
				}
				try {
					while ((str = raf.readLine()) != null) {
						System.out.println(str);
					}
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException("Ошибка получения содержимого файла: " + "Classes.txt");
				}
			}
		} else if (Utils.error) {
			System.out.println("Произошла ошибка!");
			System.exit(1);
		}

		// Runs after a successful update deploy, and outside update mode only when no error was
		// flagged.
		Utils.userScripts(APP_AFTER_COMPILE);
	}
}
