/*
 * Generates Maven pom.xml files as plain strings for the 2 MCA server, its web archives and tests,
 * and writes JRebel descriptors. Each create...PomXml method ends in write, either directly or
 * through createWar, which adds a war-plugin build section and a profile that fixes the archive's
 * final name. dependencies turns version-list entries tagged "wars" into dependency elements and
 * renames the schema-bound modules. write assembles the pom and saves it, and only then has
 * Utils.changeRepoPom reopen that file to set repositories, distributionManagement and the
 * platform version. The schema value "proxy" takes versions from platform2mca-version and drops
 * the schema-bound modules.
 */
package ru.fentetec.platform.configuration.pom;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * pom-файлы сервера, web-архивов и тестов 2 MCA по списку версий
 */
public class PomConfigurator {

	/**
	 * Settings file handed to Utils.changeRepoPom; the repository URL written into every generated
	 * pom comes from it.
	 */
	private static final String GLOBAL_SETTINGS = "GlobalSettings.xml";
	/**
	 * Schema name that switches to proxy mode: the version and final name come from
	 * platform2mca-version, and business model and application are left out.
	 */
	private static final String PROXY = "proxy";

	/**
	 * pom локального сервера (Settings/)
	 */
	public static void create2MCAPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema) {
		// No build section is passed, so the local server pom gets only the wars dependencies,
		// with ibso modules kept.
		write(versions, path, schema, "platform2mca-local-" + schema, "jar", dependencies(versions, schema, false), "");
	}

	/**
	 * Plain web archive with profile id "war", and ibso libraries as ordinary dependencies unless
	 * debug is set, in which case they come from lib/ instead.
	 */
	public static void createWarPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema, boolean debug) {
		createWar(versions, path, schema, "war", "platform2mca-", debug, "");
	}

	/**
	 * web-архив с метамоделью схемы
	 */
	public static void createWarWithMetamodelPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema, boolean debug) {
		// The metamodel dependency reaches createWar as the extra text, so it follows the wars
		// dependencies and uses the business-application version.
		createWar(versions, path, schema, "war", "platform2mca-", debug,
				dependency("ibso", "metamodel-" + schema, Utils.getVersionProp(versions, Utils.BUSINESS_APP)));
	}

	/**
	 * Proxy job archive with prefix "proxy-job-", so artifactId and final name both start with it;
	 * ibso jars stay Maven dependencies.
	 */
	public static void createProxyJobWarPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema) {
		createWar(versions, path, schema, "war", "proxy-job-", false, "");
	}

	/**
	 * OSGi web-архив: библиотеки ibso берутся из lib/, загруженные war_download_jar.xml
	 */
	public static void createOSGIPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema) {
		createWar(versions, path, schema, "osgi", "platform2mca-", true, "");
	}

	/**
	 * pom для запуска тестов 2 MCA
	 */
	public static void createTestPomXml(ArrayList<PropertiesXML.Property> versions, String path, String schema) {
		// JUnit is appended after the wars dependencies with a fixed version and test scope.
		String deps = dependencies(versions, schema, false) + "    <dependency><groupId>junit</groupId><artifactId>junit</artifactId>"
				+ "<version>4.13.2</version><scope>test</scope></dependency>\n";
		write(versions, path, schema, "platform2mca-tests-" + schema, "jar", deps, "");
	}

	/**
	 * rebel.xml: классы модели и приложения схемы из рабочей папки
	 */
	public static void createJRebelXml(String schema) {
		// Working folder with backslashes turned into slashes, e.g. C:\w becomes C:/w, so the dir
		// paths read the same on every platform.
		String root = new File("").getAbsolutePath().replace('\\', '/');
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n  <!-- " + schema + " -->\n  <classpath>\n"
				+ "    <dir name=\"" + root + "/BusinessModel/target/classes\"/>\n"
				+ "    <dir name=\"" + root + "/BusinessApplication/target/classes\"/>\n  </classpath>\n</application>\n";
		Utils.saveFile(xml.getBytes(StandardCharsets.UTF_8), "rebel.xml");
	}

	public static void createJRebelRemoteXml(String artifactId) {
		// The artifactId becomes the remote id; the file is written to the working folder,
		// whatever the caller's path.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rebel-remote>\n  <id>" + artifactId + "</id>\n</rebel-remote>\n";
		Utils.saveFile(xml.getBytes(StandardCharsets.UTF_8), "rebel-remote.xml");
	}

	private static void createWar(ArrayList<PropertiesXML.Property> versions, String path, String schema, String profile, String prefix,
			boolean ibsoFromLib, String extra) {
		// Read up front because a proxy archive is named after the platform version rather than
		// the business application.
		String platformVersion = Utils.getVersionProp(versions, Utils.PLATFORM2MCAVERSION);
		// Example: prefix "platform2mca-", business-application "1.2-snapshot", schema "ABC" gives
		// "platform2mca-1.2-ABC"; for schema "proxy" with platform version "3.0" and prefix
		// "proxy-job-" it gives "proxy-job-3.0".
		String name = prefix + (PROXY.equals(schema) ? platformVersion
				: Utils.getVersionProp(versions, Utils.BUSINESS_APP).toUpperCase().replace("-SNAPSHOT", "") + "-" + schema);
		// When ibso jars are skipped as dependencies, this resource copies them from lib/ into
		// WEB-INF/lib so the archive still contains them.
		String resources = ibsoFromLib ? "<webResources><resource><directory>lib</directory><targetPath>WEB-INF/lib</targetPath>"
				+ "<includes><include>*.jar</include></includes></resource></webResources>" : "";
		// failOnMissingWebXml is false so a war without web.xml still packages; finalName sits
		// only inside the profile, so it takes effect only when that profile is active.
		String build = "  <build>\n    <plugins>\n      <plugin>\n        <artifactId>maven-war-plugin</artifactId>\n"
				+ "        <version>3.4.0</version>\n        <configuration><failOnMissingWebXml>false</failOnMissingWebXml>" + resources
				+ "</configuration>\n      </plugin>\n    </plugins>\n  </build>\n"
				+ "  <profiles>\n    <profile>\n      <id>" + profile + "</id>\n      <build><finalName>" + name + "</finalName></build>\n"
				+ "    </profile>\n  </profiles>\n";
		// The artifactId is prefix + "war-" + schema, e.g. "platform2mca-war-ABC"; extra
		// dependencies follow the filtered list.
		write(versions, path, schema, prefix + "war-" + schema, "war", dependencies(versions, schema, ibsoFromLib) + extra, build);
	}

	/**
	 * Модули с тегом wars; модель и приложение схемы - в версии бизнес-приложения
	 */
	private static String dependencies(ArrayList<PropertiesXML.Property> versions, String schema, boolean skipIbso) {
		StringBuilder deps = new StringBuilder();
		// Business model and application are always pinned to this version, not to their own
		// entries' versions.
		String appVersion = Utils.getVersionProp(versions, Utils.BUSINESS_APP);
		for (PropertiesXML.Property p : versions) {
			// Only business-model and business-application are bound to a schema; they get the
			// schema suffix.
			boolean schemaBound = Utils.BUSINESS_MODEL.equals(p.artifactId) || Utils.BUSINESS_APP.equals(p.artifactId);
			// An entry is skipped if it lacks the "wars" tag, if it is ibso while skipIbso is set,
			// if it is schema-bound in proxy mode, or if proxy mode with EXCLUDE_LIBS lists its
			// lowercased artifactId in excludeJAR.
			if (!p.build.contains("wars") || (skipIbso && "ibso".equals(p.groupId)) || (schemaBound && PROXY.equals(schema))
					|| (PropertiesXML.EXCLUDE_LIBS && PROXY.equals(schema) && PropertiesXML.excludeJAR.contains(p.artifactId.toLowerCase()))) {
				continue;
			}
			// Example: business-model with schema "ABC" and app version "1.2" becomes
			// business-model-ABC 1.2; any other module keeps its own artifactId and version.
			deps.append(schemaBound ? dependency(p.groupId, p.artifactId + "-" + schema, appVersion) : dependency(p.groupId, p.artifactId, p.version));
		}
		return deps.toString();
	}

	/**
	 * Values are concatenated unescaped, so they must not contain XML special characters.
	 */
	private static String dependency(String groupId, String artifactId, String version) {
		return "    <dependency><groupId>" + groupId + "</groupId><artifactId>" + artifactId + "</artifactId><version>" + version
				+ "</version></dependency>\n";
	}

	private static void write(ArrayList<PropertiesXML.Property> versions, String path, String schema, String artifactId, String packaging,
			String dependencies, String build) {
		// Project version follows the same proxy switch as the archive name.
		String version = PROXY.equals(schema) ? Utils.getVersionProp(versions, Utils.PLATFORM2MCAVERSION)
				: Utils.getVersionProp(versions, Utils.BUSINESS_APP);
		// Stays empty, so no parent element is written, when no entry has the business parent
		// prefix.
		String parent = "";
		for (PropertiesXML.Property p : versions) {
			// The loop does not stop at a match, so the last matching entry wins. The empty
			// relativePath makes Maven resolve the parent from repositories, not from the folder
			// above.
			if (p.artifactId.startsWith(PropertiesXML.BUSINESS_PARENT_POM_PREFIX)) {
				parent = "  <parent><groupId>" + p.groupId + "</groupId><artifactId>" + p.artifactId + "</artifactId><version>" + p.version
						+ "</version><relativePath/></parent>\n";
			}
		}
		// groupId is always ibso and the compiler level is fixed at 1.8; the build text goes after
		// dependencies.
		String pom = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
				+ "  <modelVersion>4.0.0</modelVersion>\n" + parent + "  <groupId>ibso</groupId>\n  <artifactId>" + artifactId + "</artifactId>\n"
				+ "  <version>" + version + "</version>\n  <packaging>" + packaging + "</packaging>\n"
				+ "  <properties><project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>"
				+ "<maven.compiler.source>1.8</maven.compiler.source><maven.compiler.target>1.8</maven.compiler.target></properties>\n"
				+ "  <dependencies>\n" + dependencies + "  </dependencies>\n" + build + "</project>\n";
		// Must be saved first: changeRepoPom parses the pom back from this path.
		Utils.saveFile(pom.getBytes(StandardCharsets.UTF_8), path);
		// Passes the platform2mca entry, not platform2mca-version; when it is missing the version
		// is null and changeRepoPom leaves the property alone.
		Utils.changeRepoPom(path, GLOBAL_SETTINGS, Utils.getVersionProp(versions, Utils.PLATFORM2MCA));
	}
}
