/*
 * Builds junit-settings.xml from the classpath resource of the same name, read as properties XML:
 * its entries become SettingsXml defaults, params tagged junit-settings or all override them, and
 * the result is written back as properties XML.
 */
package ru.fentetec.platform.configuration.junit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * junit-settings.xml: настройки запуска тестов 2 MCA (значения по умолчанию - ресурс junit-settings.xml)
 */
public class JUnitConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		Properties defaults = new Properties();
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("junit-settings.xml")) {
			defaults.loadFromXML(is);
		} catch (IOException e) {
			throw new RuntimeException("Не удалось прочитать ресурс junit-settings.xml", e);
		}
		// Flattened into name, value pairs, the layout the SettingsXml varargs constructor reads;
		// their order comes from the property set, and saveProperties does not rely on it.
		List<String> values = new ArrayList<>();
		for (String name : defaults.stringPropertyNames()) {
			values.add(name);
			values.add(defaults.getProperty(name));
		}
		SettingsXml settings = new SettingsXml("junit-settings", values.toArray(new String[0]));
		settings.apply(params);
		settings.saveProperties(path);
	}
}
