/*
 * Keeps one settings group as an ordered name-to-value map. The constructor seeds it from name,
 * value pairs, apply overrides or adds entries from values of the form group#value, and save or
 * saveProperties writes it out, so calls go construct, apply, then save.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Файл настроек СП: значения по умолчанию, заменённые параметрами своей группы из GlobalSettings.xml
 * и общими (all), в виде "группа#значение"
 */
public class SettingsXml {

	private final String group;
	/**
	 * LinkedHashMap keeps the constructor's order, so save writes defaults in that order and names
	 * added by apply come last.
	 */
	protected final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * @param group группа параметров, она же корневой элемент файла
	 */
	public SettingsXml(String group, String... defaults) {
		this.group = group;
		// Takes pairs; a trailing name without a value is dropped, so ("a", "1", "b") keeps only
		// a=1.
		for (int i = 0; i + 1 < defaults.length; i += 2) {
			values.put(defaults[i], defaults[i + 1]);
		}
	}

	public void apply(Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			int split = value.indexOf('#');
			// A value without '#' gets the target "" and is skipped; "settings#ru_RU" stores ru_RU
			// for the settings group, and only the first '#' splits, so "all#a#b" stores a#b.
			String target = split < 0 ? "" : value.substring(0, split);
			if (target.equals(group) || target.equals("all")) {
				values.put(param.getKey(), value.substring(split + 1));
			}
		}
	}

	/**
	 * Запись в виде &lt;root&gt;&lt;имя&gt;значение&lt;/имя&gt;...&lt;/root&gt;
	 */
	public void save(String path) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = (Element) doc.appendChild(doc.createElement(group));
			for (Map.Entry<String, String> value : values.entrySet()) {
				element.appendChild(doc.createElement(value.getKey())).setTextContent(value.getValue());
			}
			Utils.saveDoc(doc, path);
		} catch (Exception e) {
			throw new RuntimeException("Не удалось записать " + path, e);
		}
	}

	/**
	 * Запись в виде xml-файла свойств (&lt;entry key="имя"&gt;)
	 */
	public void saveProperties(String path) {
		Properties properties = new Properties();
		properties.putAll(values);
		try (OutputStream out = new FileOutputStream(path)) {
			// The group name goes into the properties file as its comment.
			properties.storeToXML(out, group);
		} catch (IOException e) {
			throw new RuntimeException("Не удалось записать " + path, e);
		}
	}
}
