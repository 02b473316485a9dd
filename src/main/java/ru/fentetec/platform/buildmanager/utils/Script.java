/*
 * Rewrites build inputs for a chosen schema. It puts dependency versions from build.properties
 * into a pom, copies that schema's settings from GlobalSettings.xml into a config XML, writes a
 * timestamped test code into that config, and bumps the bundle version in a manifest. init must
 * run before the replacer methods, since it takes the schema name, output directory, pom path and
 * config path from args and opens the streams they parse. XML is read by openSourceFile, edited as
 * a dom4j tree (or briefly as W3C DOM) and written by saveSourceFile. The pom goes to
 * TYPE/pom.xml, while config edits overwrite CONFIG itself.
 */
package ru.fentetec.platform.buildmanager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fentetec.platform.configuration.utils.Utils;

public class Script {
	
	/**
	 * Input streams opened by init and parsed by the replacer methods; they stay null until init
	 * has run.
	 */
	private InputStream sourceFile = null;
	private InputStream schemasFile = null;
	private InputStream configFile = null;
	private String propertiesFile = "build.properties";
	private String manifestFile = "MANIFEST.MF";
	/**
	 * Set from the four init arguments in order: schema name, output directory for the pom and
	 * manifest, pom path, config path.
	 */
	private String SCHEMA = null;
	private String TYPE = null;
	private String POM = null;
	private String CONFIG = null;
	
	private Properties props = new Properties();
	/**
	 * Maps artifact id to version; parseProperties fills it from keys ending in -version.
	 */
	private Map<String, String> artifacts = new HashMap<String, String>();
	/**
	 * Cache of the selected schema's settings; an empty map means not yet parsed, see
	 * getSchemaParameters.
	 */
	private Map<String, String> schemaParameters = new HashMap<String, String>();
	
	private final String BUSINESS_APPLICATION_API = "business-application-api";
	private final String BUSINESS_APPLICATION = "business-application";
	private final String BUSINESS_MODEL = "business-model";
	private final String METAMODEL = "metamodel";
	private final String VERSION_POSTFIX = "-version";
	private final String ARTIFACT_ID = "artifactId";
	private final String VERSION = "version";
	private final String TEST_BUILD_ATTR = "test.build";
	private final String TEST_BUILD_TAG = "entry";
	private final String TEST_BUILD_KEY_ATTR = "key";
	private final String BUNDLE_VERSION = "Bundle-Version";
	
	/**
	 * args must hold at least four entries, or the array access fails before any stream is opened.
	 */
	public void init(String[] args) {
		SCHEMA = args[0];
		TYPE = args[1];
		POM = args[2];
		CONFIG = args[3];

		//create an input stream with contents of pom file
		if (new File(POM).exists() || (sourceFile = Thread.currentThread().getContextClassLoader().getResourceAsStream(POM)) == null) {
            // Reached when POM exists on disk or when no classloader resource has that name, so a
            // disk file wins over a resource. When neither exists, the FileInputStream below fails
            // and init stops with a RuntimeException. Otherwise sourceFile keeps the resource
            // stream opened inside the condition.
            try {
				sourceFile = new FileInputStream(new File(POM));
			} catch (FileNotFoundException e) {
				throw new RuntimeException("Не найден файл " + POM, e);
			}
        }

		//create an input stream with contents of config file
		if (new File(CONFIG).exists() || (configFile = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG)) == null) {
            // Same lookup as for the pom: disk file first, then classloader resource, else
            // failure.
            try {
            	configFile = new FileInputStream(new File(CONFIG));
			} catch (FileNotFoundException e) {
				throw new RuntimeException("Не найден файл " + CONFIG, e);
			}
        }
		
		//create an input stream with contents of GlobalSettings.xml file
		try {
			// GlobalSettings.xml is looked up only in the working directory, never on the
			// classpath.
			schemasFile = new FileInputStream(new File("GlobalSettings.xml"));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Не найден файл GlobalSettings.xml", e);
		}
	}

	/**
	 * читаем properties файл
	 */
	private boolean readPropertiesFile() {
		// build.properties is resolved against the working directory; a missing or unreadable file
		// prints the trace and returns false, so pomVersionReplacer stops before touching the pom.
		File f = new File(propertiesFile);
		props = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(f)) {
				props.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * парсим properties
	 */
	private boolean parseProperties() {
		System.out.println("Парсим properties");
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			// Only keys ending in -version are kept, with the suffix cut off:
			// business-model-version=2.3 becomes artifacts[business-model]=2.3.
			if (entry.getKey().toString().endsWith(VERSION_POSTFIX)) {
				String artifactId = entry.getKey().toString();
				artifactId = artifactId.substring(0, artifactId.length() - VERSION_POSTFIX.length());
				artifacts.put(artifactId, entry.getValue().toString());
			}
		}
		return true;
	}


	/**
	 * Открытие XML файла на основе InputStream
	 * @param source
	 */
	private Document openSourceFile(InputStream source) {
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver(new CustomEntityResolver());
		Document requestDocument = null;
		try {
			// Validation and DTD loading are switched off so documents with a DOCTYPE parse
			// without loading that DTD; a parser that rejects a feature name throws SAXException,
			// which is wrapped like a parse failure.
			saxReader.setFeature("http://xml.org/sax/features/validation", false);
			saxReader.setFeature("http://apache.org/xml/features/validation/schema", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			requestDocument = saxReader.read(source);
		} catch (DocumentException e1) {
			throw new RuntimeException("Не удалось прочитать XML-файл", e1);
		} catch (SAXException e) {
			throw new RuntimeException("Не удалось прочитать XML-файл", e);
		}
		return requestDocument;
	}

	/**
	 * Сохранение XML файла
	 * @param source
	 * @param file
	 */
	private void saveSourceFile(Document source, String file) {
		File f = new File(file);
		System.out.println("Записывается source-файл: " + f.getAbsolutePath());
		try {
			// createNewFile only creates an absent file; an existing one is truncated by the
			// FileOutputStream and rewritten pretty-printed.
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(fos, format);
			writer.write(source);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException("Не удалось сохранить файл " + file, e);
		}
	}

	/**
	 * метод по замене параметров во временном каталоге с config файлом
	 */
	public void configReplacer() {
		System.out.println("Замена параметров в " + CONFIG + ":");
		Document schemas = openSourceFile(schemasFile);
		if (schemas == null) return;
		Document config = openSourceFile(configFile);
		if (config == null) return;
		
		// The config is rewritten and saved before the parameters are parsed, and both steps use
		// the same parsed schemas tree.
		config = replaceConf(schemas.getRootElement(), config, SCHEMA);
		saveSourceFile(config, CONFIG);
		schemaParameters = parseSchemaConf(schemas.getRootElement(), SCHEMA);
	}
	
	/**
	 * получить параметры для заданной схемы
	 */
	public Map<String, String> getSchemaParameters() {
		// GlobalSettings is parsed only while the cache is empty; after configReplacer has run,
		// the cached map is returned without reading schemasFile again.
		if (schemaParameters.isEmpty()) {
			Document schemas = openSourceFile(schemasFile);
			if (schemas == null) return null;
			schemaParameters = parseSchemaConf(schemas.getRootElement(), SCHEMA);
		}
		return schemaParameters;
	}
	
	/**
	 * Замена конфиг файла
	 * @param schema_root
	 * @param config
	 * @param schema
	 */
    @SuppressWarnings("unchecked")
	private Document replaceConf(Element schema_root, Document config, String schema) {
		List<Element> tags = collectTags(schema_root, schema);
		org.w3c.dom.Document w3cDoc = null;
		try {
			// The config is edited as W3C DOM because getElementsByTagName finds elements by name
			// at any depth.
			w3cDoc = new DOMWriter().write(config);
		} catch (DocumentException e) {
			throw new RuntimeException("Не удалось открыть xml-файл " + config, e);
		}
		
		for (Element line : tags) {
			NodeList elem = w3cDoc.getElementsByTagName(line.getName());
			// Only the first element with the tag's name in document order changes: matching
			// attributes are set or overwritten, others stay, and setTextContent replaces all its
			// children with the tag's text. Tags with no match in the config are skipped.
			if (elem.getLength() > 0) {
               	List<Attribute> attrs = line.attributes();
                for (Attribute attr : attrs) {
                	((org.w3c.dom.Element)elem.item(0)).setAttribute(attr.getName(), attr.getValue());
                }
                ((org.w3c.dom.Element)elem.item(0)).setTextContent(line.getText());
            }
        }

		DOMReader xmlReader = new DOMReader();
		// Converted back to dom4j so saveSourceFile can write it.
		return xmlReader.read(w3cDoc);
    }
    
    private boolean isHostOrPortOrDatabase(String name) {
		return (name.equals("server") || name.equals("port") || name.equals("database")); 
	}

	/**
	 * Парсинг параметров из GlobalSettings
	 * @param schema_root
	 * @param schema
	 */
	private Map<String, String> parseSchemaConf(Element schema_root, String schema) {
		List<Element> tags = collectTags(schema_root, schema);
		// When the schema has a url child, its server, port and database children are left out and
		// database is set to the schema name instead; e.g. schema demo with url, server and port
		// children yields {database=demo, url=...}.
		final boolean isURL = tags.stream().anyMatch(line1 -> line1.getName().equals("url"));
		Map<String, String> result = new HashMap <String, String>();
		if (isURL) {
			result.put("database", schema);
		}

		for (Element line : tags) {
			if (isURL && isHostOrPortOrDatabase(line.getName())) {
				continue;
			}
			// A repeated tag name keeps the text of its last occurrence.
			result.put(line.getName(), line.getText());
        }
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Element> collectTags(Element schema_root, String schema) {
		List<Element> tags = new ArrayList<Element>();
		// GlobalSettings needs a schemas element under its root, holding schema elements with a
		// name attribute.
		List<Object> schema_branches = schema_root.element("schemas").elements("schema");

		for (Object branch : schema_branches) {
			if (branch instanceof Element) {
				Element root = (Element) branch;
				// Every schema element with the requested name contributes its children, so
				// duplicate schema entries are concatenated in document order.
				if (schema.equals(root.attribute("name").getText())) {
					List<Object> elements = root.elements();
					for (Object element : elements) {
						// threadscount is dropped only when CONFIG is exactly config_orm.xml, so
						// it is then neither written into that config nor returned as a parameter.
						if (element instanceof Element && !("threadscount".equals(((Element) element).getName()) && "config_orm.xml".equals(CONFIG))) {
							tags.add((Element) element);
						}
					}
				}
			}
		}
		return tags;
	}

	/**
	 * Добавляем код теста в settings.xml файл
	 *@param runner
	 */
	public void testBuildTagReplacer(final String runner) {
		System.out.println("Установка кода тестов в settings.xml файле:");
		Document source = openSourceFile(configFile);
		if (source == null) return;
		// When no test.build entry exists, replaceTag returns false and the config file is not
		// rewritten.
		if (!replaceTag(source.getRootElement(), 2, runner)) return;
		saveSourceFile(source, CONFIG);
	}

	/**
	 * общий метод по замене тэга
	 * @param root
	 * @param mode
	 * @param runner
	 */
	@SuppressWarnings("unchecked")
	private boolean replaceTag(Element root, int mode, String runner) {
		// Walks the tree depth first, recursing into each child element before moving on to its
		// next sibling. In mode 1 it records the artifactId and version children of the current
		// element and, once both are seen, applies tryReplaceTag and resets, so each dependency,
		// plugin or project block is paired separately; mode 1 never returns true and visits the
		// whole document. In mode 2 the first entry with key test.build ends the walk with true.
		List<Object> branches = root.content();
		Element artifactId = null;
		Element version = null;
		for (Object branch : branches) {
			if (branch instanceof Element) {
				final Element element = (Element) branch;
				if ((mode == 1) && ARTIFACT_ID.equals(element.getName())) {
					artifactId = element;
				} else if ((mode == 1) && VERSION.equals(element.getName())) {
					version = element;
				} else if ((mode == 2) && TEST_BUILD_TAG.equals(element.getName()) && element.attributes().size() > 0 && element.attribute(TEST_BUILD_KEY_ATTR) != null) {
					final Attribute attrib = element.attribute(TEST_BUILD_KEY_ATTR);
					if (TEST_BUILD_ATTR.equals(attrib.getText())) {
						// The value has the form yyyyMMdd_HHmmss from the current clock, followed
						// by _ and runner.
						String s = getStringDate(null) + "_" + getStringTime();
						System.out.println("Установка " + TEST_BUILD_ATTR + " значения [" + s + "]");
						element.setText(s + "_" + runner);
						return true;
					}
				}
				// A true from a subtree ends the walk at once, so only one entry is changed.
				if (replaceTag(element, mode, runner)) return true;
			}
			// Checked after every content node, text included, so a pair is applied as soon as its
			// second element has been walked.
			if ((mode == 1) && (artifactId != null) && (version != null)) {
				tryReplaceTag(artifactId, version);
				artifactId = null;
				version = null;
			}
		}
		return false;
	}

	/**
	 * заменяем версию артефакта
	 * @param artifactId
	 * @param version
	 * @param propertyValue
	 */
	private void replaceTag(Element artifactId, Element version, String propertyValue) {
		System.out.println("Замена artifactId ["+ artifactId.getText() + "] текущая версия [" + version.getText() + "] новая версия [" + propertyValue + "]");
		version.setText(propertyValue);
	}

	/**
	 * пытаемся заменить тэг version в зависимости от artifactID
	 * @param artifactId
	 * @param version
	 */
	private void tryReplaceTag(Element artifactId, Element version) { 
		if (artifactId.getText() == null) return;
		// Ids starting with business-application (except business-application-api, compared
		// ignoring case), business-model or metamodel all take the business-application version. A
		// ${schema} placeholder in the id is then replaced by the schema name, e.g.
		// business-model-${schema} with schema demo becomes business-model-demo. Any other id
		// needs a key in artifacts that matches it ignoring case; otherwise version is left as is.
		if ((artifactId.getText().startsWith(BUSINESS_APPLICATION) && !artifactId.getText().equalsIgnoreCase(BUSINESS_APPLICATION_API)) || artifactId.getText().startsWith(BUSINESS_MODEL) || artifactId.getText().startsWith(METAMODEL)) {
			replaceTag(artifactId, version, artifacts.get(BUSINESS_APPLICATION));
			artifactId.setText(artifactId.getText().replace("${schema}", SCHEMA));
		} else {
			for (Map.Entry<String, String> entry : artifacts.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(artifactId.getText())) {
					replaceTag(artifactId, version, entry.getValue());
					return;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void pomVersionReplacer() {
		System.out.println("Замена версий в pom файле:");
		if (!readPropertiesFile()) return;
		if (!parseProperties()) return;
		Document source = openSourceFile(sourceFile);
		if (source == null) return;
		replaceTag(source.getRootElement(), 1, "");
		// Written under the TYPE directory rather than over the source pom.
		saveSourceFile(source, TYPE + "/pom.xml");
	}
	
	private String getStringDate(Calendar calendar) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
			calendar.setTime(new Date());
		}
		
		Integer year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1; month and day below 10 get a leading zero, so
		// each always takes two digits.
		Integer month = calendar.get(Calendar.MONTH)+1;
		Integer day = calendar.get(Calendar.DAY_OF_MONTH);
		return year.toString() + (month < 10 ? "0" : "") + month.toString() + (day < 10 ? "0" : "") + day.toString();
	}

	private String getStringTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		
		Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
		Integer minute = calendar.get(Calendar.MINUTE);
		Integer second = calendar.get(Calendar.SECOND);
		// Each part is padded to two digits, giving six digits in HHmmss order.
		return (hour < 10 ? "0" : "") + hour.toString() + (minute < 10 ? "0" : "") + minute.toString() + (second < 10 ? "0" : "") + second.toString();
	}

	/**
	 * меняем версию в файле мэнифеста
	 */
	public void manifestVersionReplacer() {
		System.out.println("Замена версий в manifest.mf файле:");

		Manifest manifest;
		try {
			// The manifest is read only from the classpath, never from disk.
			manifest = new Manifest(Thread.currentThread().getContextClassLoader().getResourceAsStream(manifestFile));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		String bVersion = manifest.getMainAttributes().getValue(BUNDLE_VERSION);

		if (bVersion == null) bVersion = "1.0.0";
		// The last dot-separated part is replaced by epoch seconds: 1.0.0 is cut to 1.0 and
		// becomes 1.0.<seconds>, so each later run gives a larger final part.
		bVersion = bVersion.substring(0, bVersion.lastIndexOf("."));
		bVersion = bVersion + "." + System.currentTimeMillis() / 1000L;
		System.out.println("Устанавливается версия бандла: " + bVersion);
		manifest.getMainAttributes().putValue(BUNDLE_VERSION, bVersion);
		saveManifestToFile(manifest);
	}

	/**
	 * сохраняем результат в файле
	 */
	private void saveManifestToFile(Manifest manifest) {
		try {
			// The output path is TYPE/MANIFEST.MF, so the TYPE directory must already exist.
			File file = new File(TYPE + "/" + manifestFile);
			FileOutputStream out = new FileOutputStream(file);
			manifest.write(out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException("Не удалось записать " + TYPE + "/" + manifestFile, e);
		}
	}
	
	/**
	 * получить путь к java, указанный в config файле
	 * @param configFile
	 * @return path to java
	 */
	public static String getJavaPath(String configFile) {
		// Static and independent of init: it parses the given config file directly instead of
		// using the instance streams.
		SAXReader builder = new SAXReader(); //Відкриємо XML документ config файлу
		// external entities and DTDs are not resolved
		try {
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = builder.read(new File(configFile));
		} catch (DocumentException e) {
			throw new RuntimeException("Не удалось прочитать файл " + configFile, e);
		}
		// Expects root/orm/common/outputdir, and the Java path is that element's text.
		Element el = document.getRootElement();
		el = el.element("orm");
		Element common = el.element("common");
		el = common.element("outputdir"); //нашли outputdir в котором находится Java

		// On Windows the path is wrapped in double quotes so that a path with spaces stays a
		// single command argument.
		return Utils.isWindows() ? "\"" + el.getText() + "\"" : el.getText();
	}

}
