/*
 * Prints JCommander usage, either for every command or only for each command named in the help
 * parameters. run does nothing, so the caller must invoke printHelp with the JCommander instance
 * that holds the registered commands.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

@Parameters(commandDescription = "Вызов информации о доступных командах.")
public class HelpCommand implements BMCommand {

    @ParametersDelegate
    private ParameterList.HelpParameters helpParams = new ParameterList.HelpParameters();

    @Override
    public void run() {
    }

    public void printHelp(JCommander jc) {
        // An empty name list prints the full usage for all commands.
        if (helpParams.name.isEmpty()) {
            jc.usage();
        } else {
            for (String name : helpParams.name) {
                try {
                    jc.getConsole().println(name + ":");
                    jc.getUsageFormatter().usage(name);
                } catch (Exception e) {
                    // Any failure while formatting a name's usage stops the loop and is rethrown
                    // with JCommander's message.
                    throw new RuntimeException("Ошибка параметров: " + e.getLocalizedMessage());
                }
            }
        }
    }

}
