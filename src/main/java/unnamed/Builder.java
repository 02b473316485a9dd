/*
 * Command-line entry point: registers each subcommand object with JCommander under a flag name,
 * parses the arguments into those objects, then dispatches to the selected one. Help gets the
 * parser itself so it can print usage, and every other command is cast to BMCommand and run.
 * Completed paths exit with status 0, while bad parameters raise an unchecked exception.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.buildmanager.utils.BMUsageFormatter;
import ru.fentetec.platform.buildmanager.utils.CommandList;

/**
 * Основной класс, обрабатывает параметры командной строки и вызывает
 * соответствующие команды
 *
 */
public class Builder {

	private static Logger logger = LogManager.getLogger(Builder.class);

	static final String VERSION = "4.4.2";

	/**
	 * Метод парсинга параметров командной строки,
	 * строящий на их основе дерево команд
	 */
	public static void main(String[] args) {
		logger.info("==  BuildManager  ==");
		logger.info("== Version: " + VERSION + " ==");

		JCommander jc = new JCommander();
		jc.setProgramName("buildmanager.jar");
		jc.setUsageFormatter(new BMUsageFormatter(jc));

		jc.addCommand("-all", new AllCommand());
		jc.addCommand("-app", new Application());
		jc.addCommand("-bundle", new Bundle());
		jc.addCommand("-eclipse", new Eclipse());
		jc.addCommand("-export", new Export());
		// Help is registered under the first HELP entry, with the next two as aliases; the check
		// before dispatch uses the same list, so it recognises help under any of those names.
		jc.addCommand(CommandList.HELP.get(0), new HelpCommand(), CommandList.HELP.get(1), CommandList.HELP.get(2));
		jc.addCommand("-import", new Import());
		jc.addCommand("-interface", new Interface());
		jc.addCommand("-metamodel", new MetaModel());
		jc.addCommand("-model", new Model());
		jc.addCommand("-optimize", new OptimizeCommand());
		jc.addCommand("-recompile", new Recompile());
		jc.addCommand("-test", new Tests());
		jc.addCommand("-war", new War());
		
		try {
			jc.parse(args);
		} catch (ParameterException e) {
			logger.error("Ошибка параметров: " + e.getLocalizedMessage());
			// Rethrowing ends main with an uncaught exception, so the failure is not reported as a
			// normal exit 0.
			throw new RuntimeException("Ошибка параметров: " + e.getLocalizedMessage());
		}

		// ни одна команда не указана
		if (jc.getParsedCommand() == null) {
			logger.error("Не найден ни один обязательный параметр. Для справки используйте команду: " + CommandList.HELP);
			// Exiting here keeps the lookup below from running with a null command name.
			System.exit(0);
		}

		// Each command was registered with a single object, so element 0 is the instance
		// JCommander filled with that command's parsed options.
		Object o = jc.getCommands().get(jc.getParsedCommand()).getObjects().get(0);

		if (CommandList.HELP.contains(jc.getParsedCommand())) {
			((HelpCommand) o).printHelp(jc);
		} else {
			((BMCommand) o).run();
		}

		System.exit(0);
	}

}
