package ru.fentetec.platform.configuration.junit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * junit-settings.xml: настройки запуска тестов 2 MCA (значения по умолчанию - ресурс junit-settings.xml)
 */
public class JUnitConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		SettingsXml settings = new SettingsXml("junit-settings", "junit-settings");
		Properties defaults = new Properties();
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("junit-settings.xml")) {
			defaults.loadFromXML(is);
		} catch (IOException e) {
			throw new RuntimeException("Не удалось прочитать ресурс junit-settings.xml", e);
		}
		HashMap<String, String> all = new HashMap<>();
		for (String name : defaults.stringPropertyNames()) {
			all.put(name, "junit-settings#" + defaults.getProperty(name));
		}
		settings.apply(all);
		settings.apply(params);
		settings.saveProperties(path);
	}
}
