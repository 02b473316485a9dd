package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Работа с xml-файлами и ресурсами
 */
public class FileDoc {

	/**
	 * Разбор xml-файла
	 * @return документ или null, если файл не удалось прочитать
	 */
	public static Document getParseDoc(String path, boolean namespaceAware) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			return factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			System.out.println("Ошибка разбора " + file.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Копирование ресурса BuildManager в файл
	 */
	public static void copyFile(String resource, String dest) {
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		Utils.extractResources(dest, is);
	}
}
