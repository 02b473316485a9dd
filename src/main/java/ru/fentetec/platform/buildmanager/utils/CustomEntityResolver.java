/*
 * Answers external entity lookups, such as DTDs, from a classpath resource named after the last
 * path segment of the system id, loaded through the context class loader.
 */
package ru.fentetec.platform.buildmanager.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DTD берутся из ресурсов BuildManager, а не из сети
 */
public class CustomEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		String name = systemId == null ? "" : systemId.substring(systemId.lastIndexOf('/') + 1);
		InputStream dtd = name.isEmpty() ? null : Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		// When the id is null, ends in a slash or names no resource, an empty stream is returned
		// instead of null, since SAX would otherwise let the parser open the system id itself.
		InputSource source = new InputSource(dtd != null ? dtd : new ByteArrayInputStream(new byte[0]));
		source.setSystemId(systemId);
		return source;
	}
}
