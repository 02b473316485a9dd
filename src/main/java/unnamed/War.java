/*
 * Builds a web archive with Maven and copies it into a date-stamped folder. run calls
 * validateParams first, which sets WARS_FOLDER and may force the schema, and then buildWar.
 * buildWar loads the version list and writes pom.xml with one generator chosen by the flags. It
 * then unpacks web resources, writes version.info, prepares JRebel jars in debug mode, packages,
 * and copies the result. The static VERSION and PLATFORM2MCAVERSION are set at the start of
 * buildWar and read by the later steps of the same call.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка web-архива 2 МСА")
public class War implements BMCommand {
    private static final String WEB_XML_FILEPATH = "src/main/webapp/WEB-INF/web.xml";
    /**
     * Overwritten in buildWar from the version list before any use; being static, the value is
     * shared by all instances.
     */
    private static String VERSION = "PROD";
    private static String PLATFORM2MCAVERSION = "";
    private final String BUILD_PROPS = "build.properties";
    private static String DOWNLOAD_JAR_XML = "war_download_jar.xml";
    /**
     * Set in validateParams from GlobalSettings.xml and joined directly to the date stamp, with no
     * separator added.
     */
    private String WARS_FOLDER = "";
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.WarParameters warParams = new ParameterList.WarParameters();

    @ParametersDelegate
    private ParameterList.MainfestParameters mParams = new ParameterList.MainfestParameters();

    @Override
    public void run() {
        validateParams();
        buildWar();
    }

    private void validateParams() {
        Document doc = Utils.getParseDoc("GlobalSettings.xml", false);
        // Processing cannot continue without the wars folder, so the JVM exits with status 1.
        if (doc == null) {
            File f = new File("GlobalSettings.xml");
            System.out.println("Не удалось открыть GlobalSettings.xml по пути " + f.getAbsolutePath());
            System.exit(1);
        }
        WARS_FOLDER = Utils.getWarsFolder(doc);

        if (warParams.exclude_libs) {
            // Only ever set to true here; it is a static flag on PropertiesXML, so it applies to
            // every later init call in this JVM.
            PropertiesXML.EXCLUDE_LIBS = true;
        }

        if (warParams.no_schema) {
            // Set before validation so the schema check sees "proxy"; the archive name then uses
            // PLATFORM2MCAVERSION instead of the business version.
            sParams.schema = "proxy";
        }
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
    }

    private void buildWar() {

        if (warParams.skip_adg) {
            removeAdgDir();
        }

        PropertiesXML pXML = new PropertiesXML();
        File props = new File(vParams.propsXml);
        if (!props.exists()) {
            Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
        }
        versionMap = pXML.init(vParams.propsXml, BUILD_PROPS, sParams.schema);
        VERSION = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP);
        PLATFORM2MCAVERSION = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION);
        // The branches are checked in order, so osgiManifest wins over proxy_job, which wins over
        // metamodel; each branch rewrites pom.xml.
        if (mParams.osgiManifest) {
            // The returned list is discarded; the call is made before the Ant run on the same file
            // name.
            pXML.init(vParams.propsXml, DOWNLOAD_JAR_XML, sParams.schema);
            Utils.callAnt("./", sParams.schema, DOWNLOAD_JAR_XML);
            ArrayList<String> tmp = new ArrayList<String>();
            tmp.add("cda-settings.dtd");
            Utils.extractServices(tmp);
            PomConfigurator.createOSGIPomXml(versionMap, "pom.xml", sParams.schema);
        } else if (warParams.proxy_job) {
            PomConfigurator.createProxyJobWarPomXml(versionMap, "pom.xml", sParams.schema);
        } else if (warParams.metamodel) {
            PomConfigurator.createWarWithMetamodelPomXml(versionMap, "pom.xml", sParams.schema, warParams.debug);
        } else {
            PomConfigurator.createWarPomXml(versionMap, "pom.xml", sParams.schema, warParams.debug);
        }

        Utils.extractResources("for_wars.zip", Thread.currentThread().getContextClassLoader().getResourceAsStream("for_wars.zip"));
        Utils.unZip("for_wars.zip", "./");

        File webXml = new File(WEB_XML_FILEPATH);
        if (!webXml.exists()) {
            String webXmlVersion = PLATFORM2MCAVERSION.matches("(2\\.([5-9]\\d|\\d{3,})\\..*)|(3\\..*)") ? "web.xml" : "web_old.xml";
            Utils.extractResources(WEB_XML_FILEPATH, Thread.currentThread().getContextClassLoader().getResourceAsStream(webXmlVersion));
        }

        createVersionInfo(PLATFORM2MCAVERSION, "src/main/webapp/version.info");

        String warName = warParams.proxy_job ? "proxy-job-" : "platform2mca-";
        // With VERSION "1.2-snapshot" and schema "abc" this gives target/platform2mca-1.2-abc.
        // Upper-casing happens first, so a lower-case suffix is also stripped. For schema "proxy"
        // it gives target/platform2mca- followed by PLATFORM2MCAVERSION.
        String warPath = "target/" + warName + (sParams.schema.equals("proxy") ? PLATFORM2MCAVERSION : (VERSION.toUpperCase().replace("-SNAPSHOT", "") + "-" + sParams.schema));

        if (warParams.debug) {
            try {
                File[] rebelFiles = {new File("rebel.xml"), new File("rebel-remote.xml")};
                ArrayList<PropertiesXML.Property> artifacts = Utils.parseLibs(new File(vParams.propsXml), "wars", "ibso", sParams.schema);
                PomConfigurator.createJRebelXml(sParams.schema);
                for (PropertiesXML.Property artifact : artifacts) {
                    PomConfigurator.createJRebelRemoteXml(artifact.artifactId);
                    Utils.downloadLibs(artifact, sParams.schema, VERSION, "lib");
                    // Expects each downloaded jar to be at ./lib/artifactId-version.jar and adds
                    // both rebel files to it.
                    Utils.zipFiles(new File("./lib/" + artifact.artifactId + "-" + artifact.version + ".jar"), rebelFiles);
                }
            } catch (IOException e) {
                // Wrapped as an unchecked exception that carries only the message text.
                throw new RuntimeException(e.getMessage());
            }
        }

        if (mParams.osgiManifest) {
            Utils.mvnOSGIPackage("./");
        } else {
            Utils.mvnPackage("./", "-Pwar");
        }
        // Utils.error is a static flag checked after packaging; when it is set, no copy is made
        // and the process exits with status 1.
        if (Utils.error) {
            System.out.println("Произошла ошибка!");
            System.exit(1);
        }
        File warFile = new File(warPath + ".war");
        if (mParams.osgiManifest) {
            // For example, target/platform2mca-1.2-abc.war becomes
            // target/platform2mca-1.2-abc-osgi.war.
            File osgiWarFile = new File(warFile.getAbsolutePath().replace(".war", "-osgi.war"));
            warFile.renameTo(osgiWarFile);
            warFile = osgiWarFile;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        Calendar cd = Calendar.getInstance();
        // Builds finished from 20:00 onward count toward the next day: a build at 20:15 on the 3rd
        // goes to the folder for the 4th, while one at 19:59 stays on the 3rd.
        if (cd.get(Calendar.HOUR_OF_DAY) > 19) {
            cd.add(Calendar.DAY_OF_MONTH, 1);
        }
        String timestamp = format.format(cd.getTime());
        File dir = new File(WARS_FOLDER + timestamp);
        System.out.println("----------------------------------------------------------------------");
        // On non-Windows systems the archive is staged in the local WARS/<stamp> folder,
        // optionally with an empty .deploy marker of the same base name, and then handed to
        // moveWars_linux. On Windows it is copied straight into WARS_FOLDER plus the stamp.
        if (!System.getProperty("os.name").contains("Windows") && !System.getProperty("os.name").contains("windows")) {
            try {
                FileUtils.copyFileToDirectory(warFile, new File("WARS/" + timestamp), true);
                if (warParams.deploy)
                    new File("WARS/" + timestamp + "/" + warFile.getName().replace(".war", ".deploy")).createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
            System.out.println("Перемещение веб-архива");
            Utils.moveWars_linux(timestamp, WARS_FOLDER);
        } else {
            try {
                FileUtils.copyFileToDirectory(warFile, dir, true);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        System.out.println("----------------------------------------------------------------------");
    }

    public static void createVersionInfo(final String platform2mcaVersion, final String path) {
        File file = new File(path);
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileOutputStream(file));
            writer.println("app.version=" + platform2mcaVersion.substring(0, platform2mcaVersion.lastIndexOf(".")));
            writer.println("app.buildNumber=" + platform2mcaVersion.substring(platform2mcaVersion.lastIndexOf(".") + 1));
            writer.println("app.buildTimestamp=" + new Date());
            writer.println("app.buildUser=" + System.getProperty("user.name"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) writer.close();
        }
    }

    /**
     * Deletes two directories and one file under Platform2MCA; deleteQuietly does not throw when a
     * path is missing or cannot be removed.
     */
    private void removeAdgDir() {
        System.out.println("Removing directory and files:");
        File[] dirs = {
        		new File("Platform2MCA/src/main/java/platform/methods/impl"),
        		new File("Platform2MCA/src/main/java/platform/views/impl"),
        		new File("Platform2MCA/src/main/resources/META-INF/mappings.lst")
        	};
        for (int i = 0; i < dirs.length; i++) {
            File currentFile = dirs[i];
            System.out.println("\t\t" + currentFile.getAbsolutePath());
            FileUtils.deleteQuietly(currentFile);
        }
    }
}
