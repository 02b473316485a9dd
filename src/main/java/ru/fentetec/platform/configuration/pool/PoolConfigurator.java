/*
 * Writes pool-settings.xml with connection-pool defaults, after applying any parameters the caller
 * passes in.
 */
package ru.fentetec.platform.configuration.pool;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.SettingsXml;

/**
 * pool-settings.xml: пул соединений со схемой
 */
public class PoolConfigurator {

	/**
	 * Both methods share this one instance, so whatever createDefaultConfigurator applies is what
	 * createXmlDocument saves; call them in that order.
	 */
	private final SettingsXml settings = new SettingsXml("pool-settings",
			"url", "", "user", "", "password", "", "minPoolSize", "1", "maxPoolSize", "20", "connectionTimeout", "30000");

	public void createDefaultConfigurator(HashMap<String, String> params) {
		settings.apply(params);
	}

	public void createXmlDocument(String path) {
		settings.save(path);
	}
}
