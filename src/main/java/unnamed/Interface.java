/*
 * Runs a hidden command-line step that fetches a jar holding an interface library and then loads
 * it into a repository, using two Ant scripts. `run` first validates the version and schema
 * options, then `start` makes sure the properties XML exists. It fills `build.properties` and the
 * download script's settings from that XML for the chosen schema, runs the download script and
 * then the upload script. Any error ends the process with exit status 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Запрет использования пакетов Oracle, не поддержанных на стороне Сервера Приложений.", hidden = true)
public class Interface implements BMCommand {
    
    /**
     * Script names are relative to the working directory; each is extracted from the classpath
     * when no file of that name exists there.
     */
    private static String DOWNLOAD_JAR_XML = "download_jar.xml";
    private static String UPLOAD_INTERFACE_XML = "build_upload.xml";
    private static final String BUILD_PROPS = "build.properties";

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    
    @Override
    public void run() {
        // Both option groups are validated before `start`, so the later steps only see options
        // that passed validation.
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }
    
    private void start() {
        try
        {
            PropertiesXML prop_xml = new PropertiesXML();
            File props = new File(vParams.propsXml);
            // Extraction happens only when the file is missing, so a local copy already on disk
            // takes precedence over the bundled resource.
            if(!props.exists()) {
                System.out.println("Распаковка " + vParams.propsXml);
                Utils.extractResources(vParams.propsXml,
                        Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
            }
            prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);
            prop_xml.init(vParams.propsXml, DOWNLOAD_JAR_XML, sParams.schema);

            // Получаем jar, содержащий интерфейсную библиотеку
            Utils.callAnt("./", sParams.schema, DOWNLOAD_JAR_XML);

            // Заливка интерфейсной библиотеки в репозиторий
            props = new File(UPLOAD_INTERFACE_XML);
            if (!props.exists()) {
                Utils.extractResources(UPLOAD_INTERFACE_XML,
                        Thread.currentThread().getContextClassLoader().getResourceAsStream(UPLOAD_INTERFACE_XML));
            }
            Utils.callAnt("./", sParams.schema, UPLOAD_INTERFACE_XML);
            // The shared error flag in `Utils` is read only after both Ant runs, turning a
            // reported build failure into exit status 1.
            if(Utils.error) {
                System.out.println("Произошла ошибка!");
                System.exit(1);
            }
        }
        catch (Exception e)
        {
            // Exceptions from extraction, property setup or Ant all end here with a stack trace
            // and exit status 1.
            System.out.println("Произошла ошибка!\n");
            e.printStackTrace();
            System.exit(1);
        }
    }
}
