/*
 * Holds one BusinessApplicationFactoryImpl from start until stop; getFactory returns null before
 * start and after stop.
 */
package ru.fentetec.platform.business.impl;

import ru.fentetec.platform.business.BusinessApplicationFactory;

/**
 * Активатор бандла бизнес-приложения: создаёт фабрику при запуске бандла
 */
public class BusinessApplicationFactoryActivator {

	private BusinessApplicationFactory factory;

	public void start() {
		factory = new BusinessApplicationFactoryImpl();
	}

	public void stop() {
		factory = null;
	}

	public BusinessApplicationFactory getFactory() {
		return factory;
	}
}
