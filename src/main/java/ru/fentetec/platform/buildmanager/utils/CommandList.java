package ru.fentetec.platform.buildmanager.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Имена команд BuildManager
 */
public class CommandList {

	/**
	 * Команда справки и её псевдонимы
	 */
	public static final List<String> HELP = Collections.unmodifiableList(Arrays.asList("-help", "-h", "-?"));
}
