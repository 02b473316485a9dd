/*
 * Builds the list of Maven artifacts a build needs and writes one of three build files from it.
 * init parses module entries from a properties XML and may add the dependencies of a parent pom's
 * effective pom. For non-proxy schemas it also adds libraries enabled in a database table. It then
 * picks the output by the target file name: build.properties text, an Ant script with one mvn
 * dependency:get call per selected artifact, or an Ant build script from a classpath template.
 * Static REPO_URL is set by init and read by both script generators.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertiesXML {
	/**
	 * Префикс artifactId родительского pom
	 */
	public static final String BUSINESS_PARENT_POM_PREFIX = "platform-parent-pom-";
	/**
	 * Property keys written into build.properties; LIB also appears as ${lib.dir} in each
	 * generated download destination.
	 */
	public final static String CFT_LIB = "cft.lib.dir";
	public final static String LIB = "lib.dir";
	public final static String CFT_LIB_SOURCE = "cft.lib.source.dir";

	/**
	 * Embedded as -DrepoUrl in every generated mvn call; it stays empty until init runs.
	 */
	public static String REPO_URL = ""; 
	public static final String GET_XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
	public static final String BUILD_PROPERTIES = "build.properties";
	public static final String BUILD_WAR = "build_war.xml";
	private static  String DOWNLOAD_JAR_XML = "download_jar.xml";
	public static boolean EXCLUDE_LIBS = false;		// Исключать ли jar из списка excludeJAR при загрузке для схемы proxy
	
	/**
	 * Класс для хранения xml строки
	 */
	public static class Property
	{
		/**
		 * Placeholder tokens groupId, artifactId and artifactId-version in the exec templates are
		 * replaced with these fields.
		 */
		public String groupId;
		public String artifactId;
		public String version;
		/**
		 * Tags split from the semicolon-separated build attribute, e.g. "wars; osgi" -> [wars,
		 * osgi]; createDownloadJarXml selects artifacts by them.
		 */
		public ArrayList<String> build;

		/**
		 * Keeps the given list by reference; getAppliedJavaClasses passes one list to every row,
		 * so those Properties share their build tags.
		 */
		protected Property(String groupId, String artifactId, String version, ArrayList<String> build) {
			this.groupId = groupId;
			this.artifactId = artifactId;
			this.version = version;
			this.build = build;
		}

		public Property() {
			// Fields start empty so parsers can fill only the attributes present; a missing
			// groupId stays "" and is sorted by that in createBuildProperties.
			groupId = "";
			artifactId = "";
			version = "";
			build = new ArrayList<>();
		}
		
		public String getGroupId() {
			return groupId;
		}

		public String getArtifactId() {
			return artifactId;
		}

		public String getVersion() {
			return version;
		}

		public ArrayList<String> getBuild() {
			return build;
		}
		
		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public void setArtifactId(String artifactId) {
			this.artifactId = artifactId;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setBuild(ArrayList<String> build) {
			this.build = build;
		}

		@Override
		public String toString()
		{
			// ArrayList.toString adds its own brackets, e.g. "ibso:core:1.2 - [[wars, app]]".
			return String.format("%s:%s:%s - [%s]", groupId, artifactId, version, build.toString());
		}
	}

	/**
	 * Compared against the lowercased artifactId, so "OJDBC8" also matches; used only in
	 * createDownloadJarXml.
	 */
	public static List<String> excludeJAR = Arrays.asList("xmlparserv2", "ucp", "osdt_core", "osdt_cert", "orai18n", "oraclepki", "ojdbc6", "ojdbc7", "ojdbc8", "xdb");

	/**
	 * Получить из xml структуру
	 */
	public ArrayList<Property> init(String propertiesFile, String pathSave, String schema)
	{
		// GlobalSettings.xml is read from the working directory.
		REPO_URL = Utils.getRepoUrl("GlobalSettings.xml");
		ArrayList<Property> properties = parseXml(propertiesFile);
		boolean hasParentPom = false;
		if (properties == null) {
			File f = new File(propertiesFile);
			System.out.println("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c " + propertiesFile + " \u043f\u043e \u043f\u0443\u0442\u0438 " + f.getAbsolutePath());
			// On a parse failure nothing is written and null is returned.
			return null;
		} else {
			// Only the first artifact with the parent pom prefix is used.
			Optional<PropertiesXML.Property> parentPom = properties.stream().filter(property -> property.getArtifactId().startsWith(BUSINESS_PARENT_POM_PREFIX)).findFirst();
			if (parentPom != null && parentPom.isPresent()) {
				// The helpers produce effective_pom.xml, which is parsed next; hasParentPom then
				// makes createDownloadJarXml include every artifact whatever its tags.
				Utils.downloadParentPom(parentPom.get());
				Utils.generateEffectivePom(parentPom.get());
				properties.addAll(parsePom("effective_pom.xml"));
				hasParentPom = true;
			}
		}

		properties.addAll(getAppliedJavaClasses(schema));
		// A path containing build.properties wins even if it also contains download_jar.xml;
		// build_war.xml and any other name go to createBuildXml.
		if (pathSave.contains(BUILD_PROPERTIES))
		{
			createBuildProperties(properties, pathSave);
		} else if (pathSave.contains(DOWNLOAD_JAR_XML)) {
			createDownloadJarXml(properties, pathSave, schema, hasParentPom);
		} else {
			createBuildXml(pathSave, schema);
		}
		return properties;
	}

	/**
	 * Loads a template from the classpath by the name after the first "/" with "_war" removed,
	 * e.g. "ant/build_war.xml" -> "build.xml". It swaps in the OS-specific mvn call and, for
	 * non-proxy schemas, adds a business-model download to the last target; the property list is
	 * not used here.
	 */
	private void createBuildXml(String resourceName, String schema ) {
		String maven;
		// On Windows mvn is run through cmd /c.
		if (!System.getProperty("os.name").contains("Windows") && !System.getProperty("os.name").contains("windows"))
		{
			maven = "\t\t<exec dir=\".\" executable=\"mvn\">\n";

		} else
		{
			maven = "\t\t<exec dir=\".\" executable=\"cmd\">\n" +
					"\t\t\t<arg value=\"/c\"/>\n" +
					"\t\t\t<arg value=\"mvn\"/>\n";
		}
		String execModule = maven;
		// Placeholders are replaced later with "artifactId-version" first; replacing "artifactId"
		// first would break the longer token.
		execModule += "\t\t\t<arg value=\"-B\" />\n" +
						"\t\t\t<arg value=\"org.apache.maven.plugins:maven-dependency-plugin:2.4:get\" />\n" +
						"\t\t\t<arg value=\"-DrepoUrl=" + REPO_URL + "\" />\n" +
						"\t\t\t<arg value=\"-Dartifact=groupId:artifactId:artifactId-version\" />\n" +
						"\t\t\t<arg value=\"-Ddest=${" + LIB + "}/artifactId-artifactId-version.jar\" />\n" +
						"\t\t\t<arg value=\"-Dtransitive=false\" />\n" +
						"\t\t</exec>\n";

		// Proxy builds name the war with ${platform2mca-version-version}, others with
		// ${platform2mca-version}-${schema}.
		String WAR = "	<target depends=\"build\" description=\"create_war\" name=\"create_build\">\n"
				+ "		<war destfile=\"platform2mca-" + (schema.equals("proxy") ? "${platform2mca-version-version}" : "${platform2mca-version}-${schema}") + ".war\" webxml=\"src/main/webapp/WEB-INF/web.xml\">\n"
				+ "			<fileset dir=\".\" includes=\"version.info\"/>\n"
				+ "			<fileset dir=\"src/main/webapp\" includes=\"**/*.*\"/>\n"
				+ "			<zipfileset dir=\".\" includes=\"Licences/*\" prefix=\"META-INF\"/>\n"
				+ "			<classes dir=\"target/classes\"/>\n"
				+ "			<lib dir=\"${lib.dir}\" includes=\"*.jar\"/>\n"
				+ "		</war>\n"
				+ "	</target>\n";
		String fileText = "";
		String BM = "";
		String result = "";
		String modules = "";
		String NL = System.getProperty("line.separator");
		// A missing resource gives a null stream and the read loop below throws
		// NullPointerException.
		InputStream fileIS = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName.substring(resourceName.indexOf("/") + 1).replace("_war", ""));
		byte[] b = new byte[4096];
		int n;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			while ((n = fileIS.read(b)) != -1) {
				bytes.write(b, 0, n);
			}
			fileIS.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		// Decoded with the platform default charset.
		fileText = bytes.toString();
		// загрузка business-model для непрокси-схем
		if (!schema.equals("proxy"))
		{
			// For schema "abc" this downloads ibso:business-model-abc:${business-model-version} to
			// ${lib.dir}/business-model-abc-${business-model-version}.jar.
			BM = execModule.replace("artifactId-version","${business-model-version}").replace("artifactId","business-model-" + schema).replace("groupId","ibso");
		}
		fileText = fileText.replace("		<exec dir=\".\" executable=\"mvn\">" + NL, maven);
		if (!resourceName.contains("build_war")) {
			fileText = fileText.replace("<classpath refid=\"lib_path.classpath\"/>", "<classpath refid=\"lib_path.classpath\"/>" + NL + "		<compilerarg value=\"-Xms1024m -Xmx1024m -XX:MaxPermSize=380m -nowarn\"/>");
		} else {
			// The search text uses literal \r\n, so it only matches a template with CRLF line
			// endings; otherwise the text is left as is.
			fileText = fileText.replace("	<target description=\"compile project with Eclipse compiler\" name=\"create_build\">\r\n" + "		<property name=\"build.compiler\" value=\"org.eclipse.jdt.core.JDTCompilerAdapter\"/>\r\n" + "		<antcall target=\"build\"/>\r\n" + "	</target>", WAR);
		}
		result = modules + BM + "	</target>" + NL + "</project>";
		// Replaces the final closing target and project tags, so BM lands at the end of the last
		// target; this also depends on CRLF line endings.
		result = fileText.replace("	</target>\r\n" + "</project>", result);
		Utils.saveFile(result.getBytes(), resourceName);
	}

	/**
	 * The template name drops "war_", e.g. "war_download_jar.xml" -> "download_jar.xml"; a "war_"
	 * in resourceName also changes which artifacts are selected.
	 */
	private void createDownloadJarXml(ArrayList<Property> properties, String resourceName, String schema, boolean hasParentPom) {
		String maven;
		if (!System.getProperty("os.name").contains("Windows") && !System.getProperty("os.name").contains("windows")) {
			maven = "			<exec dir=\".\" executable=\"mvn\">\n";
		} else {
			maven = "		<exec dir=\".\" executable=\"cmd\">\n" +
							"			<arg value=\"/c\"/>\n" +
							"			<arg value=\"mvn\"/>\n";
		}
		String execModule = maven;
		execModule += "			<arg value=\"-B\" />\n" +
						"			<arg value=\"org.apache.maven.plugins:maven-dependency-plugin:2.4:get\" />\n" +
						"			<arg value=\"-DrepoUrl=" + REPO_URL + "\" />\n" +
						"			<arg value=\"-Dartifact=groupId:artifactId:artifactId-version\" />\n" +
						"			<arg value=\"-Ddest=${" + LIB + "}/artifactId-artifactId-version.jar\" />\n" +
						"			<arg value=\"-Dtransitive=false\" />\n" +
						"		</exec>\n";

		String fileText = "";
		String result = "";
		String modules = "";
		String NL = System.getProperty("line.separator");
		InputStream fileIS = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName.substring(resourceName.indexOf("/") + 1).replace("war_", ""));
		byte[] b = new byte[4096];
		int n;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			while ((n = fileIS.read(b)) != -1) {
				bytes.write(b, 0, n);
			}
			fileIS.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		fileText = bytes.toString();
		for (Property property : properties) {
			String groupId = property.getGroupId();
			String artifactId = property.getArtifactId();
			String version = property.getVersion();
			if ("business-model".equals(artifactId)) {
				// The schema suffix is added before selection and substitution, so the exclusion
				// check and the jar name both use business-model-<schema>.
				artifactId = artifactId + "-" + schema;
			}

			// An artifact is kept when one of these holds: a war script with tag wars, groupId
			// ibso and either no osgi tag or a business-model artifact; a non-war script with tag
			// app; tag java_libs; or a parent pom was found. An excluded jar is still dropped.
			// E.g. ibso core tagged [wars, osgi] is skipped, while business-model is kept.
			if (((property.build.contains("wars") && resourceName.contains("war_") && (!property.build.contains("osgi") || artifactId.contains("business-model")) && "ibso".equals(groupId)) || ((property.build.contains("app") && !resourceName.contains("war_")) || property.build.contains("java_libs") || hasParentPom))
					 && !(EXCLUDE_LIBS && "proxy".equals(schema) && excludeJAR.contains(artifactId.toLowerCase()))) {
				modules += execModule.replace("artifactId-version", version).replace("artifactId", artifactId).replace("groupId", groupId);
			}
		}
		result = modules + "	</target>" + NL + "</project>";
		result = fileText.replace("	</target>\r\n" + "</project>", result);
		Utils.saveFile(result.getBytes(), resourceName);
	}

	/**
	 * Получить из базы список включённых прикладных java-библиотек
	 */
	public ArrayList<Property> getAppliedJavaClasses(String schema) {
		// A null or proxy schema returns an empty list without touching the database.
		ArrayList<Property> result = new ArrayList<>();
		if (schema != null && !schema.equals("proxy"))
		{
			String sql = "select * from Z#java_libs";
			ArrayList<String> build = new ArrayList<>();
			build.add("java_libs");
			// config holds url, user and an encrypted password at indexes 0-2; the password is
			// decrypted when connecting.
			String[] config = SettingHelper.parseConfig(schema);
			String url = config[0];
			String user = config[1];
			String pass = config[2];

			try {
				// If the driver class cannot be loaded, the process exits with status 1.
				Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			if (config != null) {
				try (Connection connection = DriverManager.getConnection(url, user, Utils.decrypt(pass))) {
					PreparedStatement st = connection.prepareCall(sql);
					ResultSet rs = st.executeQuery();
					while (rs.next())
					{
						// Only enabled rows are kept; all of them share the one build list tagged
						// java_libs.
						if (rs.getBoolean("C_ENABLED"))
						{
							String group_id = rs.getString("C_GROUPID");
							String artifact_id = rs.getString("C_ARTIFACTID");
							String version = rs.getString("C_VERSION");
							result.add(new Property(group_id, artifact_id, version, build));
						}
					}
				} catch (SQLException e) {
					// After a SQL failure a message is printed and the rows already collected are
					// still returned.
					System.out.println("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043f\u0440\u0438\u043a\u043b\u0430\u0434\u043d\u044b\u0445 Java-\u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a");
				}
			}
		}
		return result;
	}

	/**
	 * Создание файла build.properties на основе списка подключаемых в медлевер jar
	 */
	private void createBuildProperties(ArrayList<Property> properties, String pathSave)
	{
		// Without GlobalSettings.xml a message is printed and no file is written.
		Document doc = Utils.getParseDoc("GlobalSettings.xml", false);
		if (doc == null)
		{
			File f = new File("GlobalSettings.xml");
			System.out.println("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c GlobalSettings.xml \u043f\u043e \u043f\u0443\u0442\u0438 " + f.getAbsolutePath());
			return;
		}
		// Backslashes become slashes, e.g. C:\work -> C:/work, giving lib.dir=C:/work/lib.
		String root_dir = new File("").getAbsolutePath().replace("\\","/");

		// source and target take the running JVM's specification version, e.g. "1.8" or "11".
		String jdkVersion = System.getProperty("java.specification.version");

		String header = "### for svn trunk" +
						"\n#Root\n" +
						"was_folder=" + Utils.getWarsFolder(doc) + '\n' +
						"repoUrl=" + Utils.getRepoUrl(doc) + '\n' +
						"M2_REPO=" + Utils.getM2Repo(doc) + '\n' +
						"lib.dir=" + root_dir + "/lib" + '\n' +
						"cft.lib.dir=" + root_dir + "/lib/CFT" + '\n' +
						"cft.lib.source.dir=" + root_dir + "/Lib_Sources" + '\n' +
						"#Settings " + '\n' +
						"environment=env " + '\n' +
						"debuglevel=source,lines,vars" + '\n' +
						"target=" + jdkVersion + '\n' +
						"source=" + jdkVersion + '\n';
		String textIBSO = "#>>> build.properties synchronization >>>" + '\n';
		String textLibs = "#Libs" + '\n';
		String textOther = "#Other_no_groupId" + '\n';
		String textModules = "#Modules" + '\n';

		for (Property pr : properties)
		{
			// Branches are checked in order. ibso (any case) goes to the IBSO section. Another
			// non-empty groupId without DEV or PROD goes to Libs. An empty groupId with DEV, or
			// any PROD version, goes to Modules. Everything else with an artifactId and version
			// goes to Other. E.g. "com.x" with "1.0-DEV" -> Other, and "" with "1.0" -> Other.
			if ("ibso".equalsIgnoreCase(pr.groupId))
			{
				textIBSO += pr.artifactId + "-version=" + pr.version + '\n';
			} else if (!pr.groupId.isEmpty() && !pr.version.contains("DEV") && !pr.version.contains("PROD"))
			{
				textLibs += pr.artifactId + "-version=" + pr.version + '\n';
			} else if (pr.groupId.isEmpty() && pr.version.contains("DEV") || pr.version.contains("PROD"))
			{
				textModules += pr.artifactId + "-version=" + pr.version + '\n';
			} else if (!pr.artifactId.isEmpty() && !pr.version.isEmpty())
			{
				textOther += pr.artifactId + "-version=" + pr.version + '\n';
			} else
			{
				System.out.println("\u041d\u0435\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0439 \u043c\u043e\u0434\u0443\u043b\u044c: " + pr.groupId + "-" + pr.artifactId + "-" + pr.version + " ! \u041e\u0448\u0438\u0431\u043a\u0430!");
			}
		}
		// Sections are written in the order header, Modules, IBSO, Other, Libs.
		String result = header + '\n' +
				textModules + '\n' +
				textIBSO + '\n' +
				textOther + '\n' +
				textLibs;
		Utils.saveFile(result.getBytes(), pathSave);
	}

	/**
	 * Выгрузить список jar из properties.xml
	 */
	public ArrayList<Property> parseXml(String path)
	{
		// Reads only the direct children of the first properties element whose name is module (any
		// case). The attributes build, versionModule, groupId and artifactId are read and others
		// are ignored. null means the file could not be parsed, which init uses to stop.
		ArrayList<Property> properties = new ArrayList<>();

		Document doc = Utils.getParseDoc(path,false);
		if(doc == null) {
			File f = new File(path);
			System.out.println("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c " + path + " \u043f\u043e \u043f\u0443\u0442\u0438 " + f.getAbsolutePath());
			return null;
		} else {
			Node root = doc.getElementsByTagName("properties").item(0);
			NodeList prop = root.getChildNodes();
			for (int i = 0; i < prop.getLength(); i++) {
				Property property = new Property();
				Node node = prop.item(i);
				if ("module".equalsIgnoreCase(node.getNodeName())) {
					NamedNodeMap attrs = node.getAttributes();
					for (int j = 0; j < attrs.getLength(); j++) {
						Node attr = attrs.item(j);
						String name = attr.getNodeName();
						String value = attr.getTextContent();
						if ("build".equals(name)) {
							String[] tmp = value.split(";");
							for (int k = 0; k < tmp.length; k++)
							{
								property.build.add(tmp[k].trim());
							}
						} else if ("versionModule".equals(name)) {
							property.version = value;
						} else if ("groupId".equals(name)) {
							property.groupId = value;
						} else if ("artifactId".equals(name)) {
							property.artifactId = value;
						}
					}
					properties.add(property);
				}
			}
		}
		return properties;
	}

	/**
	 * Выгрузить список зависимостей из pom-файла (эффективного pom родительского проекта)
	 */
	public ArrayList<Property> parsePom(String path)
	{
		// Collects every dependency element in the document, including those nested in management
		// or plugin sections; the entries carry no build tags. Unlike parseXml, a parse failure
		// returns an empty list, so init carries on.
		ArrayList<Property> properties = new ArrayList<>();

		Document doc = Utils.getParseDoc(path,false);
		if(doc == null) {
			File f = new File(path);
			System.out.println("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c " + path + " \u043f\u043e \u043f\u0443\u0442\u0438 " + f.getAbsolutePath());
		} else {
			NodeList elementsByTagName = doc.getElementsByTagName("dependency");
			for (int dep = 0; dep < elementsByTagName.getLength(); dep++)
			{
				Node root = elementsByTagName.item(dep);
				NodeList prop = root.getChildNodes();
				Property property = new Property();
				for (int i = 0; i < prop.getLength(); i++) {
					Node node = prop.item(i);
					String name = node.getNodeName();
					String value = node.getTextContent();
					if ("version".equals(name) ) {
						// Brackets are stripped, e.g. "[1.2.3]" -> "1.2.3", but a range
						// "[1.0,2.0)" becomes "1.0,2.0)".
						property.version = value.replaceAll("\\[|\\]","");
					} else if ("groupId".equals(name)) {
						property.groupId = value;
					} else if ("artifactId".equals(name)) {
						property.artifactId = value;
					}
				}
				properties.add(property);
			}
		}
		return properties;
	}


}
