/*
 * Checks the help output and argument errors: the full help lists each command padded with spaces,
 * help for one command shows only its usage and options, a run with no arguments points to -help,
 * and an unknown option gives a non-zero exit.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class HelpIT {

    @Test
    public void helpListsTheCommandsAndTheUsageOfOne() throws Exception {
        File dir = Run.folder();
        Run all = Run.ok(dir, "-help");
        for (String command : new String[] {"-all", "-app", "-eclipse", "-metamodel", "-model", "-optimize", "-recompile", "-war"}) {
            // Four leading and six trailing spaces match the help table, so a command named only
            // inside another command's text does not pass.
            assertTrue(command, all.out.contains("    " + command + "      "));
        }
        assertTrue(all.out.contains("Сборка бизнес-модели."));

        Run model = Run.ok(dir, "-help", "-model");
        assertTrue(model.out.contains("Usage: -model [options]"));
        assertTrue(model.out.contains("-no_constraints"));
        assertFalse(model.out.contains("-war"));
    }

    @Test
    public void noCommandNamesTheHelpAndAWrongOptionFails() throws Exception {
        File dir = Run.folder();
        assertTrue(Run.ok(dir).out.contains("Для справки используйте команду: [-help"));

        Run wrong = Run.in(dir, "-model", "-s", "IBS", "-unknown");
        assertNotEquals(0, wrong.code);
        assertTrue(wrong.out.contains("Ошибка параметров"));
    }
}
