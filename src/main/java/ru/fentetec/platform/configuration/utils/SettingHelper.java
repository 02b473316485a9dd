package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.buildmanager.utils.Script;

/**
 * Параметры подключения схем из GlobalSettings.xml
 */
public class SettingHelper {

	/**
	 * Запись параметров подключения схемы в config_orm.xml папки
	 * @param args схема, папка
	 */
	public static void main(String[] args) {
		Script script = new Script();
		script.init(new String[] { args[0], args[1], "pom_model.xml", args[1] + "config_orm.xml" });
		script.configReplacer();
	}

	/**
	 * @return url, пользователь и пароль схемы или null, если схема не найдена
	 */
	public static String[] parseConfig(String schema) {
		Document doc = FileDoc.getParseDoc("GlobalSettings.xml", false);
		if (doc == null) {
			return null;
		}
		NodeList schemas = doc.getElementsByTagName("schema");
		for (int i = 0; i < schemas.getLength(); i++) {
			Element element = (Element) schemas.item(i);
			if (schema.equals(element.getAttribute("name"))) {
				String url = text(element, "url");
				if (url.isEmpty()) {
					url = "jdbc:oracle:thin:@" + text(element, "server") + ":" + text(element, "port") + ":" + text(element, "database");
				}
				return new String[] { url, text(element, "user"), text(element, "psw") };
			}
		}
		return null;
	}

	private static String text(Element schema, String name) {
		for (Node node = schema.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(node.getNodeName())) {
				return node.getTextContent().trim();
			}
		}
		return "";
	}

	/**
	 * Копирование файла в папку (папка создаётся при отсутствии)
	 */
	public static void insertRecord(File file, String folder) throws IOException {
		FileUtils.copyFileToDirectory(file, new File(folder));
	}
}
