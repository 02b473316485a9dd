/*
 * getSchema returns the Implementation-Title of this class's package, read from its manifest, or
 * null when the package has none.
 */
package ru.fentetec.platform.business.impl;

import ru.fentetec.platform.business.BusinessApplicationFactory;

/**
 * Фабрика бизнес-приложения схемы, публикуемая через blueprint.xml
 */
public class BusinessApplicationFactoryImpl implements BusinessApplicationFactory {

	@Override
	public String getSchema() {
		return getClass().getPackage().getImplementationTitle();
	}
}
