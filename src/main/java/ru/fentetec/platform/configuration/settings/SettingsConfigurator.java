/*
 * Writes settings.xml with defaults for url, thread count, locale and debug, replaced by params
 * tagged for the settings group or all.
 */
package ru.fentetec.platform.configuration.settings;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * settings.xml: общие настройки СП
 */
public class SettingsConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		SettingsXml settings = new SettingsXml("settings",
				"url", "", "threadscount", "4", "locale", "ru_RU", "debug", "false");
		settings.apply(params);
		settings.save(path);
	}
}
