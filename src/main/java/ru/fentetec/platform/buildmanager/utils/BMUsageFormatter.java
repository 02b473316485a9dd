/*
 * Passes the JCommander instance straight to DefaultUsageFormatter, so help text keeps the
 * library's default layout.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.DefaultUsageFormatter;
import com.beust.jcommander.JCommander;

/**
 * Форматирование справки по командам BuildManager
 */
public class BMUsageFormatter extends DefaultUsageFormatter {

	public BMUsageFormatter(JCommander commander) {
		super(commander);
	}
}
