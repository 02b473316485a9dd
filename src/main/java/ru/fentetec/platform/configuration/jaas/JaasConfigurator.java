/*
 * Writes jaas-settings.xml: defaults for url, login module and realm are overridden by params
 * tagged for the jaas-settings group or all, then saved as one element per name.
 */
package ru.fentetec.platform.configuration.jaas;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * jaas-settings.xml: аутентификация пользователей схемы
 */
public class JaasConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		SettingsXml settings = new SettingsXml("jaas-settings",
				"url", "", "loginModule", "ru.fentetec.platform.security.DBLoginModule", "realm", "2mca");
		settings.apply(params);
		settings.save(path);
	}
}
