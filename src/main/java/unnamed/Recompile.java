/*
 * Validates the version and schema options, then prepares the working directory and runs
 * ddl2hbm.jar as a separate Java process with the recompile argument and config_app.xml. run
 * checks both parameter groups before start does any file work. start unpacks the properties XML
 * from the classpath if it is absent, builds the version list from it for the schema, and
 * initialises the script with the schema and file names. It then passes the version list to
 * Utils.downloadDdl2hbm before launching the jar in the current directory.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.util.ArrayList;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Перекомпиляция операций на схеме с помощью DDL2HBM
 */
@Parameters(commandDescription = "Перекомпиляция операций на схеме с помощью DDL2HBM.")
public class Recompile implements BMCommand {
	
	private static final String POM = "pom_app.xml";
	private static final String BUILD_PROPS = "build.properties";
	private static final String CONFIG = "config_app.xml";
	
	ArrayList<PropertiesXML.Property> versionMap;
	
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	
	@ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	
	@Override
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		start();
	}
	
	private void start() {
		Script script = new Script();
        File props = new File(vParams.propsXml);
        if (!props.exists()) {
        	System.out.println("Распаковка "+ vParams.propsXml);
            Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
        }
        
        versionMap = (new PropertiesXML()).init(vParams.propsXml, BUILD_PROPS, sParams.schema);
        script.init(new String[] { sParams.schema, "./", POM, CONFIG });
        
        File conf = new File(CONFIG);
        // An existing config_app.xml is kept as it is, so configReplacer only runs when the file
        // is missing.
        if (!conf.exists()) script.configReplacer();
        Utils.downloadDdl2hbm(versionMap);
        Utils.execProgram("java -cp ddl2hbm.jar recompile "+ CONFIG, "./");
	}
}
