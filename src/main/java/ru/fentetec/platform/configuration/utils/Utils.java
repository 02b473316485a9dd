/*
 * Static helpers for the build tooling: file and zip I/O, reading values from GlobalSettings.xml,
 * config_orm.xml and pom files, rewriting pom repositories, and starting external programs. mvn,
 * ant, user scripts and most tool jars go through run, which echoes or logs their output and sets
 * the shared static error flag on any failure. The cache starter is the exception: it is started
 * directly and kept in a static field. Platform tools are fetched by mvn dependency:get into the
 * working folder as artifactId.jar before they run. The cache starter must be started, then
 * awaited with waitCoreMetaModelCacheStart, and finally stopped.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Общие операции BuildManager: файлы, настройки, внешние программы и инструменты платформы
 */
public class Utils {

	/**
	 * ArtifactIds looked up in the version list; business-model and business-application are the
	 * schema-bound modules.
	 */
	public static final String PLATFORM2MCA = "platform2mca";
	public static final String PLATFORM2MCAVERSION = "platform2mca-version";
	public static final String BUSINESS_APP = "business-application";
	public static final String BUSINESS_MODEL = "business-model";

	/**
	 * Tool artifactIds, also used as jar names (artifactId.jar) in the working folder.
	 */
	private static final String DDL2HBM = "ddl2hbm";
	private static final String COMPILER_RUNNER = "compiler-runner";
	private static final String CACHE_STARTER = "core-metamodel-cache-starter";
	private static final String JAR_REPACK = "jar-repack";
	/**
	 * Port passed to the cache starter and polled by waitCoreMetaModelCacheStart; the two must
	 * agree.
	 */
	public static final String CACHE_STARTER_PORT = "65482";
	/**
	 * Fixed dependency-plugin version whose get goal is used by download.
	 */
	private static final String GET_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:2.4:get";

	/**
	 * Признак ошибки последней запущенной внешней программы
	 */
	public static boolean error = false;

	/**
	 * The only handle on the background cache starter: set by start, polled while waiting, cleared
	 * by stop; null means none is running.
	 */
	private static Process cacheStarter;

	// ---------------------------------------------------------------- файлы

	public static void extractResources(String path, InputStream stream) {
		// A null stream means the resource was not found; the caller gets only a message and no
		// file.
		if (stream == null) {
			System.out.println("Ресурс для " + path + " не найден");
			return;
		}
		try {
			// commons-io creates missing parent folders of the target.
			FileUtils.copyInputStreamToFile(stream, new File(path));
		} catch (IOException e) {
			// IOException is wrapped unchecked, so callers need no throws clause.
			throw new RuntimeException("Не удалось записать файл " + path, e);
		}
	}

	public static void saveFile(byte[] bytes, String path) {
		try {
			// Overwrites any existing file and creates missing parent folders.
			FileUtils.writeByteArrayToFile(new File(path), bytes);
		} catch (IOException e) {
			throw new RuntimeException("Не удалось записать файл " + path, e);
		}
	}

	public static void unZip(String zip, String folder) {
		try {
			// Extracts every entry under folder; a zip4j failure aborts with an unchecked
			// exception.
			new ZipFile(zip).extractAll(folder);
		} catch (ZipException e) {
			throw new RuntimeException("Не удалось распаковать " + zip, e);
		}
	}

	/**
	 * Извлечение одного файла архива в папку архива с сохранением пути внутри архива
	 */
	public static void unZipFile(String zip, String entry) {
		try {
			// getAbsoluteFile is needed so a bare name like "a.zip" yields the working folder
			// instead of a null parent.
			String folder = new File(zip).getAbsoluteFile().getParent();
			new ZipFile(zip).extractFile(entry, folder);
		} catch (ZipException e) {
			// Unlike unZip, a failure is only printed and the caller carries on.
			System.out.println("Не удалось извлечь " + entry + " из " + zip + ": " + e.getMessage());
		}
	}

	/**
	 * Добавление файлов в корень архива
	 */
	public static void zipFiles(File jar, File[] files) throws IOException {
		try {
			ZipParameters parameters = new ZipParameters();
			// Default ZipParameters set no folder inside the archive.
			new ZipFile(jar).addFiles(new ArrayList<File>(Arrays.asList(files)), parameters);
		} catch (ZipException e) {
			// Rethrown as IOException to fit the declared signature.
			throw new IOException("Не удалось дополнить " + jar, e);
		}
	}

	public static boolean isWindows() {
		// Any os.name containing "windows" in any case counts.
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	/**
	 * @return абсолютный путь к jar, собранному Maven в папке
	 */
	public static String getJarName(String targetFolder) {
		// Only names ending in ".jar" are listed.
		File[] jars = new File(targetFolder).listFiles((dir, name) -> name.endsWith(".jar"));
		// listFiles returns null when the folder is missing or unreadable.
		if (jars == null || jars.length == 0) {
			throw new RuntimeException("Не найден собранный jar в " + targetFolder);
		}
		// listFiles gives no fixed order, so the folder is expected to hold a single jar.
		return jars[0].getAbsolutePath();
	}

	// ---------------------------------------------------------------- настройки

	public static Document getParseDoc(String path, boolean namespaceAware) {
		// Null when the file is missing or cannot be parsed.
		return FileDoc.getParseDoc(path, namespaceAware);
	}

	private static String getText(Document doc, String tag) {
		// Getters built on this return "" for a missing document or tag instead of failing.
		if (doc == null) {
			return "";
		}
		NodeList list = doc.getElementsByTagName(tag);
		// Takes the first element with that tag anywhere in the document, trimmed.
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/**
	 * Reads a file each call; a missing file gives "".
	 */
	public static String getRepoUrl(String path) {
		return getRepoUrl(getParseDoc(path, false));
	}

	public static String getRepoUrl(Document doc) {
		return getText(doc, "repoUrl");
	}

	public static String getWarsFolder(Document doc) {
		return getText(doc, "warsFolder");
	}

	public static String getM2Repo(Document doc) {
		return getText(doc, "m2Repo");
	}

	/**
	 * Пароль хранится в GlobalSettings.xml в Base64
	 */
	public static String decrypt(String psw) {
		// Decoded bytes are read as UTF-8; malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		return new String(Base64.getDecoder().decode(psw.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * First entry whose artifactId matches wins.
	 */
	public static String getVersionProp(List<PropertiesXML.Property> list, String artifactId) {
		for (PropertiesXML.Property property : list) {
			if (artifactId.equals(property.getArtifactId())) {
				return property.getVersion();
			}
		}
		// Null when absent; callers that concatenate it get the text "null".
		return null;
	}

	public static ArrayList<PropertiesXML.Property> parseLibs(File propsXml, String buildTag) {
		ArrayList<PropertiesXML.Property> result = new ArrayList<>();
		// A null list means reading failed and is turned into an exception.
		ArrayList<PropertiesXML.Property> modules = new PropertiesXML().parseXml(propsXml.getPath());
		if (modules == null) {
			throw new RuntimeException("Не удалось прочитать " + propsXml.getAbsolutePath());
		}
		for (PropertiesXML.Property module : modules) {
			// Keeps only modules whose build value contains the tag, e.g. "wars".
			if (module.getBuild().contains(buildTag)) {
				result.add(module);
			}
		}
		return result;
	}

	/**
	 * Модули группы с тегом; модели и приложения схемы названы так, как они деплоятся
	 */
	public static ArrayList<PropertiesXML.Property> parseLibs(File propsXml, String buildTag, String groupId, String schema) {
		ArrayList<PropertiesXML.Property> result = new ArrayList<>();
		for (PropertiesXML.Property module : parseLibs(propsXml, buildTag)) {
			if (groupId.equals(module.getGroupId())) {
				String artifactId = module.getArtifactId();
				// Example: business-model with schema "ABC" becomes business-model-ABC; the
				// version stays that of the entry.
				if (BUSINESS_MODEL.equals(artifactId) || BUSINESS_APP.equals(artifactId)) {
					artifactId += "-" + schema;
				}
				// A new Property carries the renamed artifactId; the other fields are copied.
				result.add(new PropertiesXML.Property(module.getGroupId(), artifactId, module.getVersion(), module.getBuild()));
			}
		}
		return result;
	}

	/**
	 * @return тип драйвера, сервер, порт, база, пользователь, пароль, url из config_orm.xml
	 */
	public static String[] parseConfig() {
		Document doc = getParseDoc("config_orm.xml", false);
		if (doc == null) {
			throw new RuntimeException("Не удалось прочитать config_orm.xml");
		}
		// This order fixes the result indexes: 0 type, 1 server, 2 port, 3 database, 4 user, 5
		// psw, 6 url; a missing tag gives "".
		String[] names = { "type", "server", "port", "database", "user", "psw", "url" };
		String[] result = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = getText(doc, names[i]);
		}
		return result;
	}

	/**
	 * @return дата сборки из version.info в формате dd.MM.yy HH:mm:ss или null
	 */
	public static String getDateVersion(String versionInfo) {
		// Any failure, from a missing file to an unparsable date, ends in null.
		try {
			for (String line : FileUtils.readLines(new File(versionInfo), StandardCharsets.UTF_8)) {
				if (line.startsWith("app.buildTimestamp=")) {
					// Expects Date.toString-style text; the US locale is needed for the English
					// day and month names.
					SimpleDateFormat in = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
					// The text after the first '=' is parsed and reformatted in the default time
					// zone.
					return new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(in.parse(line.substring(line.indexOf('=') + 1).trim()));
				}
			}
		} catch (Exception e) {
			System.out.println("Не удалось прочитать дату сборки из " + versionInfo + ": " + e.getMessage());
		}
		return null;
	}

	private static Element distributionRepository(String pom) {
		Document doc = getParseDoc(pom, false);
		if (doc == null || doc.getElementsByTagName("distributionManagement").getLength() == 0) {
			throw new RuntimeException("В " + pom + " не указан distributionManagement");
		}
		// First repository inside the first distributionManagement.
		return (Element) ((Element) doc.getElementsByTagName("distributionManagement").item(0)).getElementsByTagName("repository").item(0);
	}

	public static String getDeployUrl(String pom) {
		// deploy URL for mvnDeploy, taken from the first url under that repository.
		return distributionRepository(pom).getElementsByTagName("url").item(0).getTextContent().trim();
	}

	public static String getRepoId(String pom) {
		// Repository id paired with getDeployUrl's URL.
		return distributionRepository(pom).getElementsByTagName("id").item(0).getTextContent().trim();
	}

	/**
	 * Get-or-create: returns the first direct child with this name, or appends an empty one, so
	 * repeated calls reuse the same element.
	 */
	private static Element child(Document doc, Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return (Element) parent.appendChild(doc.createElement(name));
	}

	/**
	 * The id is always "repo", so repository and distributionManagement share the same id.
	 */
	private static void setRepository(Document doc, Element repository, String url) {
		child(doc, repository, "id").setTextContent("repo");
		child(doc, repository, "url").setTextContent(url);
	}

	/**
	 * Репозиторий и distributionManagement pom-файла из GlobalSettings.xml, версия платформы
	 */
	public static void changeRepoPom(String pom, String globalSettings, String platformVersion) {
		Document doc = getParseDoc(pom, false);
		if (doc == null) {
			throw new RuntimeException("Не удалось открыть " + pom);
		}
		// "" when the settings file or its repoUrl tag is missing.
		String url = getRepoUrl(globalSettings);
		Element project = doc.getDocumentElement();
		// Created if the pom has none.
		Element repositories = child(doc, project, "repositories");
		// Every existing repository is removed, so the settings URL is left as the only one.
		while (repositories.hasChildNodes()) {
			repositories.removeChild(repositories.getFirstChild());
		}
		setRepository(doc, (Element) repositories.appendChild(doc.createElement("repository")), url);
		// Missing distributionManagement or repository elements are created before being
		// overwritten.
		setRepository(doc, child(doc, child(doc, project, "distributionManagement"), "repository"), url);
		// Without a platform version the properties element is left untouched.
		if (platformVersion != null) {
			child(doc, child(doc, project, "properties"), "platform2mca.version").setTextContent(platformVersion);
		}
		saveDoc(doc, pom);
	}

	static void saveDoc(Document doc, String path) {
		try {
			// Whitespace-only text nodes are removed before indenting; otherwise each rewrite
			// would pile up blank lines.
			NodeList blank = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space(.)='']", doc, XPathConstants.NODESET);
			for (int i = 0; i < blank.getLength(); i++) {
				blank.item(i).getParentNode().removeChild(blank.item(i));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without this indent-amount property the JDK transformer breaks lines but indents by
			// zero.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			File file = new File(path);
			// getAbsoluteFile gives a bare file name a parent, so the folder can be created.
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new RuntimeException("Не удалось сохранить " + path, e);
		}
	}

	// ---------------------------------------------------------------- программы

	/**
	 * Запуск программы в папке с выводом на консоль; при коде возврата не 0 выставляется error
	 * @return код возврата
	 */
	private static int run(List<String> command, String folder, File log) {
		List<String> line = new ArrayList<>();
		// On Windows the command goes through cmd /c so batch launchers such as mvn.cmd and
		// ant.bat can be found.
		if (isWindows()) {
			line.add("cmd");
			line.add("/c");
		}
		line.addAll(command);
		System.out.println("Запуск: " + String.join(" ", line));
		try {
			// stderr is merged into stdout, so a single stream holds all output.
			ProcessBuilder pb = new ProcessBuilder(line).directory(new File(folder)).redirectErrorStream(true);
			if (log != null) {
				// With a log file, output goes there and is not echoed.
				pb.redirectOutput(log);
			}
			Process process = pb.start();
			// Output is drained before waitFor; a full pipe could otherwise block the child.
			if (log == null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					String s;
					while ((s = reader.readLine()) != null) {
						System.out.println(s);
					}
				}
			}
			int code = process.waitFor();
			if (code != 0) {
				// run only ever sets the shared flag to true; clearing it is up to callers.
				error = true;
				System.out.println("Программа завершилась с кодом " + code + ": " + String.join(" ", line));
			}
			return code;
		} catch (IOException | InterruptedException e) {
			error = true;
			System.out.println("Не удалось запустить " + String.join(" ", line) + ": " + e.getMessage());
			// -1 also covers an interrupted wait, not only a failed start.
			return -1;
		}
	}

	/**
	 * Splits on whitespace with no quoting, so no argument can contain spaces.
	 */
	private static List<String> split(String commandLine) {
		return new ArrayList<>(Arrays.asList(commandLine.trim().split("\\s+")));
	}

	public static int execProgram(String commandLine, String folder) {
		return run(split(commandLine), folder, null);
	}

	public static void callAnt(String folder, String schema, String buildFileAndArgs) {
		callAnt(folder, schema, buildFileAndArgs, null);
	}

	/**
	 * ant -buildfile файл -Dschema=схема аргументы; свойства build.properties рабочей папки доступны сценарию
	 */
	public static void callAnt(String folder, String schema, String buildFileAndArgs, String logFile) {
		// Example: "build.xml clean" with schema "ABC" becomes ant -buildfile build.xml clean
		// -Dschema=ABC.
		List<String> command = split(buildFileAndArgs);
		command.add(0, "-buildfile");
		command.add(0, "ant");
		command.add("-Dschema=" + schema);
		// build.properties is looked up in the JVM's working folder, not in folder.
		File properties = new File("build.properties");
		if (properties.exists()) {
			command.add("-propertyfile");
			command.add(properties.getAbsolutePath());
		}
		// The log path is made absolute before it is handed to the process started in folder.
		run(command, folder, logFile == null ? null : new File(logFile).getAbsoluteFile());
	}

	public static boolean userScripts(String name) {
		return userScripts(name, null);
	}

	/**
	 * Запуск пользовательского сценария name.sh (name.bat в Windows) из рабочей папки, если он есть
	 */
	public static boolean userScripts(String name, String arg) {
		// Looked up relative to the working folder.
		File script = new File(name + (isWindows() ? ".bat" : ".sh"));
		if (!script.exists()) {
			return false;
		}
		// A .bat file runs through run's cmd /c; a .sh file is passed to sh, so it needs no
		// execute permission.
		List<String> command = new ArrayList<>(isWindows() ? Arrays.asList(script.getAbsolutePath()) : Arrays.asList("sh", script.getAbsolutePath()));
		if (arg != null) {
			command.add(arg);
		}
		run(command, ".", null);
		// true only means the script existed; a failing script shows up through the error flag.
		return true;
	}

	public static void mvnPackage(String folder) {
		mvnPackage(folder, null);
	}

	public static void mvnPackage(String folder, String profileArg) {
		// profileArg is appended as is, e.g. "-Posgi", and split again on whitespace.
		execProgram("mvn -B package" + (profileArg == null ? "" : " " + profileArg), folder);
	}

	public static void mvnOSGIPackage(String folder) {
		mvnPackage(folder, "-Posgi");
	}

	public static void mvnDeploy(String folder, String jar) {
		mvnDeploy(folder, jar, true);
	}

	/**
	 * Деплой jar с pom.xml папки в distributionManagement этого pom
	 * @param exitOnError завершить программу при ошибке деплоя
	 */
	public static void mvnDeploy(String folder, String jar, boolean exitOnError) {
		// URL and id come from this folder's pom.xml; mvn runs in folder, so "pom.xml" resolves
		// there.
		String pom = folder + "/pom.xml";
		if (!mvnDeploy(jar, folder, "pom.xml", getDeployUrl(pom), getRepoId(pom))) {
			System.out.println("Не удалось задеплоить " + jar);
			if (exitOnError) {
				// Ends the whole JVM with status 1.
				System.exit(1);
			}
		}
	}

	/**
	 * true only for exit code 0.
	 */
	public static boolean mvnDeploy(String jar, String folder, String pom, String url, String id) {
		return run(Arrays.asList("mvn", "-B", "deploy:deploy-file", "-Dfile=" + jar, "-DpomFile=" + pom, "-Durl=" + url,
				"-DrepositoryId=" + id), folder, null) == 0;
	}

	public static boolean mvnDeployPom(String pom, String folder, String url, String id) {
		// The pom is both the file and its own pom, with pom packaging, as for a parent pom.
		return run(Arrays.asList("mvn", "-B", "deploy:deploy-file", "-Dfile=" + pom, "-DpomFile=" + pom, "-Dpackaging=pom",
				"-Durl=" + url, "-DrepositoryId=" + id), folder, null) == 0;
	}

	/**
	 * Копирование зависимостей pom.xml папки в target/export (full: полный maven-репозиторий в export)
	 */
	public static void mvnBackup(String folder, boolean full) {
		// Fixed plugin version; copyPom also copies each dependency's pom.
		String copy = "mvn -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -Dmdep.copyPom=true";
		int code;
		if (full) {
			// Full mode writes under folder/export in Maven repository layout.
			code = execProgram(copy + " -Dmdep.useRepositoryLayout=true -DoutputDirectory=export", folder);
		} else {
			// Bitwise | runs both commands even if the first fails, and the result is non-zero
			// when either is, e.g. 0 | 1 = 1.
			code = execProgram(copy + " -DincludeGroupIds=ibso -DoutputDirectory=target/export/ibso", folder)
					| execProgram(copy + " -DexcludeGroupIds=ibso -DoutputDirectory=target/export/other", folder);
		}
		if (code != 0) {
			throw new RuntimeException("Не удалось скопировать зависимости " + folder + "/pom.xml");
		}
	}

	private static boolean download(String artifact, String dest) {
		// Runs in the working folder, non-transitive, and re-reads the repository URL from
		// GlobalSettings.xml on each call.
		return run(Arrays.asList("mvn", "-B", GET_PLUGIN, "-DrepoUrl=" + getRepoUrl("GlobalSettings.xml"), "-Dartifact=" + artifact,
				"-Ddest=" + dest, "-Dtransitive=false"), ".", null) == 0;
	}

	public static void downloadParentPom(PropertiesXML.Property p) {
		// Saved as artifactId.pom in the working folder; generateEffectivePom reads that file, so
		// this must run first.
		if (!download(p.getGroupId() + ":" + p.getArtifactId() + ":" + p.getVersion() + ":pom", p.getArtifactId() + ".pom")) {
			throw new RuntimeException("Не удалось загрузить " + p);
		}
	}

	public static void generateEffectivePom(PropertiesXML.Property p) {
		// The exit code is ignored here; a failure only sets error.
		run(Arrays.asList("mvn", "-B", "help:effective-pom", "-f", p.getArtifactId() + ".pom", "-Doutput=" + new File("effective_pom.xml").getAbsolutePath()), ".", null);
	}

	/**
	 * Загрузка библиотеки в папку/artifactId-version.jar; модели и приложения схемы - версии бизнес-приложения
	 */
	public static void downloadLibs(PropertiesXML.Property p, String schema, String version, String folder) {
		// Example: with schema "ABC", business-model-ABC is fetched at the passed version; any
		// other artifact at its own version.
		String v = p.getArtifactId().endsWith("-" + schema) ? version : p.getVersion();
		if (!download(p.getGroupId() + ":" + p.getArtifactId() + ":" + v, folder + "/" + p.getArtifactId() + "-" + p.getVersion() + ".jar")) {
			throw new RuntimeException("Не удалось загрузить " + p.getArtifactId());
		}
	}

	/**
	 * Moves files from WARS/timestamp to warsFolder + timestamp, built by plain concatenation, so
	 * warsFolder needs a trailing separator.
	 */
	public static void moveWars_linux(String timestamp, String warsFolder) {
		try {
			File dest = new File(warsFolder + timestamp);
			for (File war : new File("WARS/" + timestamp).listFiles()) {
				// Copy then delete also works when the two folders lie on different file systems.
				FileUtils.copyFileToDirectory(war, dest);
				FileUtils.forceDelete(war);
			}
			System.out.println("Веб-архив перемещён в " + dest.getAbsolutePath());
		} catch (IOException e) {
			throw new RuntimeException("Не удалось переместить веб-архив в " + warsFolder, e);
		}
	}

	// ---------------------------------------------------------------- инструменты платформы

	/**
	 * Загрузка инструмента по записи списка версий в рабочую папку, если его там нет
	 * @return false, если инструмента нет в списке версий или загрузить его не удалось
	 */
	private static boolean downloadTool(List<PropertiesXML.Property> versionMap, String artifactId) {
		// An existing jar is reused whatever its version; delete it to fetch another one.
		File jar = new File(artifactId + ".jar");
		if (jar.exists()) {
			return true;
		}
		for (PropertiesXML.Property p : versionMap) {
			if (artifactId.equals(p.getArtifactId())) {
				// The first entry with the artifactId is used; the jar name carries no version.
				return download(p.getGroupId() + ":" + artifactId + ":" + p.getVersion(), jar.getAbsolutePath());
			}
		}
		// A tool missing from the list gives false without any download attempt.
		System.out.println(artifactId + " не указан в списке версий");
		return false;
	}

	public static void downloadDdl2hbm(List<PropertiesXML.Property> versionMap) {
		if (!downloadTool(versionMap, DDL2HBM)) {
			throw new RuntimeException("Не удалось загрузить " + DDL2HBM);
		}
	}

	/**
	 * Запуск ddl2hbm; при ошибке программа завершается
	 */
	public static void startDdl2hbm(String[] args) {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", DDL2HBM + ".jar"));
		command.addAll(Arrays.asList(args));
		// A failure ends the JVM with status 1, while compiler-runner failures throw instead.
		if (run(command, ".", null) != 0) {
			System.out.println("Ошибка " + DDL2HBM + " " + String.join(" ", args));
			System.exit(1);
		}
	}

	public static void downloadCompilerRunner(List<PropertiesXML.Property> versionMap) {
		if (!downloadTool(versionMap, COMPILER_RUNNER)) {
			throw new RuntimeException("Не удалось загрузить " + COMPILER_RUNNER);
		}
	}

	private static String jdbcUrl(Map<String, String> schemaParams) {
		String url = schemaParams.get("url");
		// An explicit non-empty url wins; otherwise it is built, e.g. server srv, port 1521,
		// database orcl gives jdbc:oracle:thin:@srv:1521:orcl.
		return url != null && !url.isEmpty() ? url
				: "jdbc:oracle:thin:@" + schemaParams.get("server") + ":" + schemaParams.get("port") + ":" + schemaParams.get("database");
	}

	/**
	 * compiler-runner: схема, сервер метамодели и аргументы режима
	 */
	public static void startCompilerRunner(Map<String, String> schemaParams, Map<String, String> metamodelParams, String[] args) {
		// Argument order: schema connection, then metamodel host, port and credentials, then the
		// mode arguments.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", COMPILER_RUNNER + ".jar", "-url", jdbcUrl(schemaParams),
				"-user", schemaParams.get("user"), "-psw", schemaParams.get("psw"), "-mmhost", metamodelParams.get("host"), "-mmport",
				metamodelParams.get("port"), "-mmuser", metamodelParams.get("user"), "-mmpsw", metamodelParams.get("psw")));
		command.addAll(Arrays.asList(args));
		if (run(command, ".", null) != 0) {
			throw new RuntimeException("Ошибка " + COMPILER_RUNNER);
		}
	}

	public static void downloadCoreMetaModelCacheStarter(List<PropertiesXML.Property> versionMap) {
		if (!downloadTool(versionMap, CACHE_STARTER)) {
			throw new RuntimeException("Не удалось загрузить " + CACHE_STARTER);
		}
	}

	/**
	 * Запуск core-metamodel-cache-starter в фоне: метамодель схемы в mmFolder, сервис на порту compiler-runner
	 */
	public static void startCoreMetaModelCacheStarter(Map<String, String> schemaParams, String mmFolder) {
		try {
			// inheritIO sends the tool's output to this console; the call does not wait, and the
			// process is kept for the wait and stop methods.
			cacheStarter = new ProcessBuilder("java", "-jar", CACHE_STARTER + ".jar", "-url", jdbcUrl(schemaParams), "-user",
					schemaParams.get("user"), "-psw", schemaParams.get("psw"), "-folder", mmFolder, "-port", CACHE_STARTER_PORT).inheritIO().start();
		} catch (IOException e) {
			throw new RuntimeException("Не удалось запустить " + CACHE_STARTER, e);
		}
	}

	/**
	 * Ожидание (не более минуты), пока core-metamodel-cache-starter начнёт отвечать
	 */
	public static void waitCoreMetaModelCacheStart(String folder) {
		// 120 attempts with 500 ms pauses give roughly one minute, plus connection time.
		for (int i = 0; i < 120; i++) {
			try {
				// Any IOException just means the service is not listening yet.
				HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + CACHE_STARTER_PORT + "/").openConnection();
				// Only HTTP 200 counts as started.
				if (connection.getResponseCode() == 200) {
					System.out.println(CACHE_STARTER + " запущен, метамодель в " + folder + File.separator + "mm");
					return;
				}
			} catch (IOException e) {
				// ещё не запущен
			}
			// Stops waiting early once the process has exited.
			if (cacheStarter != null && !cacheStarter.isAlive()) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Reached on timeout, on early exit or on interrupt; the process is stopped before the
		// exception.
		stopCoreMetaModelCacheStarter(folder);
		throw new RuntimeException(CACHE_STARTER + " не запустился");
	}

	public static void stopCoreMetaModelCacheStarter(String folder) {
		if (cacheStarter != null) {
			// destroy asks the process to end, and waitFor blocks until it does.
			cacheStarter.destroy();
			try {
				cacheStarter.waitFor();
			} catch (InterruptedException e) {
				// Interrupted while waiting, so the process is killed forcibly instead.
				cacheStarter.destroyForcibly();
			}
			// Cleared so later stops are no-ops and a new start is possible.
			cacheStarter = null;
			System.out.println(CACHE_STARTER + " остановлен");
		}
	}

	/**
	 * Returns false instead of throwing, so callers can skip repacking when the tool is
	 * unavailable.
	 */
	public static boolean downloadJarRepack(List<PropertiesXML.Property> versionMap) {
		return downloadTool(versionMap, JAR_REPACK);
	}

	public static void startJarRepack(String jar) {
		// The exit code is dropped; a failure only sets error.
		execProgram("java -jar " + JAR_REPACK + ".jar " + jar, ".");
	}

	/**
	 * Извлечение служебных ресурсов для OSGi web-архива
	 */
	public static void extractServices(Collection<String> names) {
		for (String name : names) {
			// Each name is read from the classpath root and written under src/main/webapp/WEB-INF
			// with the same name; a missing resource is only reported.
			extractResources("src/main/webapp/WEB-INF/" + name, Thread.currentThread().getContextClassLoader().getResourceAsStream(name));
		}
	}
}
