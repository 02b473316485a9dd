package ru.fentetec.platform.configuration.cda;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * cda-settings.xml: настройки по умолчанию (структура описана в cda-settings.dtd)
 */
public class CdaConfigurator {

	public void createDefaultXml(String path) {
		new SettingsXml("cda-settings", "enabled", "false", "host", "localhost", "port", "8090").save(path);
	}
}
