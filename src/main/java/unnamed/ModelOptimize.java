/*
 * Rebuilds an existing business-model jar only when the database shows classes changed since the
 * jar was built, then redeploys it. start fetches the current jar into lib/ with Ant scripts and
 * extracts its version.info to read the build date. needBuildModel queries the database for
 * classes modified since that date and writes their ids to Classes.txt. If the date is missing or
 * changes exist, only those classes are regenerated and compiled. The new classes, a merged
 * mappings.lst and a refreshed version.info are written into the old jar, which is then deployed
 * with its embedded pom.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class ModelOptimize {
    private static final String HIBERNATE_MAPPING_DTD = "hibernate-mapping-3.0.dtd";
    private static final String POM_XML = "/pom.xml";
    private static final String LIB_FOLDER = "lib/";
    private static final String APP_BUILD_TIMESTAMP = "app.buildTimestamp=";
    private static final String VERSION_INFO = "version.info";
    private static String BUILD_XML = "build_model.xml" ;
    private static String MODEL_DIR = "BusinessModel";
    private static final String BUSINESS_MODEL_TARGET_CLASSES = "BusinessModel/target/classes/";
    private static String VERSION = "PROD";
    /**
     * Changed to the Linux variant in start when the OS name does not contain "windows"; being
     * static, the change lasts for the rest of the process.
     */
    private static  String GET_XML = "get.xml";
    /**
     * Build date read from version.info in start and bound into the query in needBuildModel; null
     * sends start straight to a full rebuild.
     */
    private static String dateVersion;
    private static final String POM  = "pom_model.xml" ;
    private static final String CONFIG = "config_orm.xml";
    private static final String BUILD_PROPS = "build.properties";
    private static String DOWNLOAD_JAR_XML = "download_jar.xml";
    /**
     * Path of the downloaded jar inside lib/, set in start and reused by zipNewSrcInModel and
     * refreshMappingLst.
     */
    private String MODEL_NAME ="";

    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();

    public ModelOptimize(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,    ParameterList.OptimizeParameters modelOptimizeParams) {
        this.sParams = sParams;
        optimizeParams = modelOptimizeParams;
        this.vParams = vParams;
    }

    public void start(){

        Script script = new Script();
        PropertiesXML prop_xml = new PropertiesXML();

        if (!System.getProperty("os.name").toLowerCase().contains("windows")){
            System.out.println("Смена get.xml на get-linux.xml");
            GET_XML = "get-linux.xml";
        }

        try {
            FileUtils.forceMkdir(new File(MODEL_DIR));
        } catch (IOException e1) {
            throw new RuntimeException("Не удалось создать директорию!");
        }

        File props = new File(vParams.propsXml);
        if (!props.exists()) {
            Utils.extractResources( vParams.propsXml, Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream( vParams.propsXml ));
        }
        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema);

        // The business-model version selects the jar name built below, for example
        // lib/business-model-S-PROD.jar for schema S and version PROD.
        VERSION = Utils.getVersionProp(versionMap, Utils.BUSINESS_MODEL);
        Utils.extractResources(GET_XML, Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(GET_XML) );
        // The get script is run from inside the model directory, hence the parent-relative path;
        // download_jar.xml is then prepared from the properties and run from the working directory
        // to fetch the jar into lib/.
        Utils.callAnt(MODEL_DIR, sParams.schema, "../"+GET_XML);
        prop_xml.init(vParams.propsXml, MODEL_DIR+"/"+DOWNLOAD_JAR_XML, sParams.schema);
        Utils.callAnt("./", sParams.schema, MODEL_DIR+"/"+DOWNLOAD_JAR_XML);
        script.init(new String[]{sParams.schema, MODEL_DIR, POM, CONFIG});

        File conf = new File(CONFIG);
        if (!conf.exists()){
            script.configReplacer();
        }

        System.out.println("--Check date model--");
        MODEL_NAME = LIB_FOLDER+"business-model-" + sParams.schema + "-" + VERSION +".jar";
        // version.info is unpacked from the current jar into lib/ and moved to the working
        // directory, where getDateVersion and refreshVersionInfo expect it. A failed move is only
        // logged, so an older version.info may be read.
        Utils.unZipFile( MODEL_NAME, VERSION_INFO);
        try {
            Files.move(Paths.get(LIB_FOLDER+VERSION_INFO), Paths.get(VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println("Файл "+VERSION_INFO+" не будет обновлен: "+ e.getMessage());
            e.printStackTrace();
        }
        dateVersion = Utils.getDateVersion(VERSION_INFO);
        System.out.println("--Check model--");
        // With no build date there is nothing to compare against, so the model is rebuilt without
        // querying the database.
        if (dateVersion == null || needBuildModel()){
            Utils.downloadDdl2hbm(versionMap);
            Utils.extractResources(HIBERNATE_MAPPING_DTD, Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(HIBERNATE_MAPPING_DTD));

            prop_xml.init(vParams.propsXml, MODEL_DIR+"/"+BUILD_XML, sParams.schema);
            System.out.println("Распаковка "+ MODEL_DIR+"/"+BUILD_XML);
            // build_model.xml is extracted into the model directory and prepared from the
            // properties before Ant runs it.
            Utils.extractResources( MODEL_DIR+"/"+BUILD_XML, Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(BUILD_XML));
            prop_xml.init(vParams.propsXml, MODEL_DIR+"/"+BUILD_XML, sParams.schema);

            generateAndCompileSrc();
            zipNewSrcInModel();

            try {
                // Deploy failures are rethrown unchecked and stop start.
                deployModel(MODEL_NAME);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Deploys the updated jar using the pom stored inside it under META-INF/maven, extracted into
     * lib/. The deploy URL and repository id are read from that pom. A false result from mvnDeploy
     * becomes an IOException.
     */
    private void deployModel(String path) throws IOException {
        String pomPath = "META-INF/maven/ibso/business-model-"+sParams.schema;
        new File(LIB_FOLDER+pomPath). mkdirs();
        Utils.unZipFile(path, pomPath+POM_XML);
        if (!Utils.mvnDeploy(path, ".", LIB_FOLDER+pomPath+POM_XML, Utils.getDeployUrl(LIB_FOLDER+pomPath+POM_XML), Utils.getRepoId(LIB_FOLDER+pomPath+POM_XML)))
            throw new IOException("Не удалось задеплоить " + path);
    }

    /**
     * Order matters: mappings.lst and version.info must be written into target/classes before that
     * folder is listed, or they would not be copied into the jar.
     */
    private void zipNewSrcInModel(){
        try {
            File modelJar = new File(MODEL_NAME);
            refreshMappingLst(LIB_FOLDER+"META-INF/mappings.lst", BUSINESS_MODEL_TARGET_CLASSES+"META-INF/mappings.lst");
            refreshVersionInfo(VERSION_INFO);
            Collection<File> relocatableFiles= FileUtils.listFiles(new File(BUSINESS_MODEL_TARGET_CLASSES), null, true);
            addFileZip(modelJar, relocatableFiles, BUSINESS_MODEL_TARGET_CLASSES);
        } catch (IOException e) {
            throw new RuntimeException("Не удалось обновить " + MODEL_NAME, e);
        }
    }

    private void refreshVersionInfo(String fileInfo) throws IOException {
        File info = new File(fileInfo);
        List<String> infos = FileUtils.readLines(info);
        // Only the first line containing app.buildTimestamp= is matched; indexOf then finds the
        // first equal line, which is that same line.
        final String date = (String) collectionUtilsFind(infos, new Predicate<Object>() {
            @Override
            public boolean test(Object str) {
                return str.toString().contains(APP_BUILD_TIMESTAMP);
            }
        });
        // With no timestamp line one is appended; otherwise the line is replaced with the current
        // Date.toString().
        if (date == null) infos.add(APP_BUILD_TIMESTAMP+new Date());
        else infos.set(infos.indexOf(date), APP_BUILD_TIMESTAMP+new Date());
        FileUtils.writeLines(info, infos);
        // Moving the file into target/classes makes addFileZip write it into the jar.
        Files.move(Paths.get(VERSION_INFO), Paths.get(BUSINESS_MODEL_TARGET_CLASSES+VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the first element that satisfies the predicate, or null when the list or predicate
     * is null or nothing matches.
     */
    private Object collectionUtilsFind(List<String> collection, Predicate<Object> predicate) {
        if (collection != null && predicate != null) {
            Iterator<String> iter = collection.iterator();
            while (iter.hasNext()) {
                Object item = iter.next();
                if (predicate.test(item)) {
                    return item;
                }
            }

        }
        return null;
    }

    /**
     * Opens the jar as a zip file system through a jar: URI and copies each file in, replacing
     * existing entries. The entry name is the file path with the prefix folder and separator
     * removed, so with '/' as separator BusinessModel/target/classes/ru/a/B.class becomes
     * ru/a/B.class. Closing the file system in finally is what writes the changes to the jar.
     */
    private void addFileZip(File modelJar, Collection<File> relocatableFiles, String prefix) throws IOException {
        URI zip_disk = URI.create("jar:" + modelJar.toURI().toString());
        Map<String, String> zip_properties = new HashMap<String, String>();
        File sourceDir = new File(prefix);
        FileSystem zipfs = FileSystems.newFileSystem(zip_disk, zip_properties);
        try {
            for (File file : relocatableFiles) {
                Path zipEntry = zipfs.getPath(StringUtils.remove(file.getPath(),
                        sourceDir.getPath() + File.separator));
                Path addNewFile = Paths.get(file.getAbsolutePath());
                if (zipEntry.getParent() != null) Files.createDirectories(zipEntry.getParent());
                Files.copy(addNewFile, zipEntry, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            zipfs.close();
        }
    }

    private void generateAndCompileSrc(){
        // The third argument passes the Classes.txt list written by needBuildModel, so ddl2hbm
        // handles only the changed classes.
        Utils.startDdl2hbm(new String[]{"config_orm.xml", "meta2class", "Classes.txt" });
        // The update property is added to the Ant call only when the update option is set.
        Utils.callAnt(MODEL_DIR, sParams.schema, BUILD_XML+" -DcompileError=true -Doptimization=true"+(optimizeParams.update ? " -Dupdate=true": ""));
    }

    private void refreshMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        new File(LIB_FOLDER+"META-INF").mkdirs();
        // Extracts the jar's current mappings.lst into lib/META-INF, created just above, so it can
        // be merged with the newly built one.
        Utils.unZipFile( MODEL_NAME, "META-INF/mappings.lst");
        String updatedMappingLst = mergeMappingLst(oldMappingLstPath, newMappingLstPath);
        FileUtils.writeStringToFile(new File(newMappingLstPath), updatedMappingLst);
    }

    /**
     * Returns the old file text with each new, non-empty line that is not already present
     * prepended. New lines therefore appear at the top in reverse order. With old a,b and new
     * b,c,d the result is d,c,a,b, and duplicates in the new list are added once.
     */
    private String mergeMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        System.out.println("Add new element in mapping.lst:");
        String mapping1 = FileUtils.readFileToString(new File(oldMappingLstPath));

        File mapping2File = new File(newMappingLstPath);
        List<String> mapping2Lst =  FileUtils.readLines(mapping2File);

        HashSet<String> mapping1Lines = new HashSet<String>(Arrays.asList(mapping1.split("\\r?\\n")));
        for (String path: mapping2Lst) {
            if (mapping1Lines.add(path)&&!(path.isEmpty())){
                mapping1 = path+"\n" + mapping1;
                System.out.println("Add "+path);
            }
        }
        return mapping1;
    }

    private static boolean needBuildModel() {
        HashSet<String> classes = new HashSet<String>();
        // The parsed config is read by index: 6 is a full JDBC URL, 0 to 3 build one when it is
        // empty, 4 is the user, and 5 is the encrypted password.
        String config[] = Utils.parseConfig();

        // К ораклу коннектимся
        Connection ora_con = null;
        try {
            try {
                // If the JDBC driver class cannot be loaded, the whole process exits with status
                // 1.
                Class.forName( "oracle.jdbc.driver.OracleDriver" ).newInstance();
            } catch( Exception e ) {
                e.printStackTrace();
                System.exit(1);
            }

            String url = config[6];

            if( url == null || url.isEmpty() )
                url = String.format( "jdbc:oracle:%s:@%s:%s:%s", config[0], config[1], config[2], config[3] );

            System.out.println( "\t\t\t"+url );
            ora_con = DriverManager.getConnection( url, config[4], Utils.decrypt( config[5] ) );
            PreparedStatement st = ora_con.prepareStatement(
                // Возвращаются: изменённые классы, все наследники и способности (т.е. всё что необходимо ddl2hbm'у)
                "with mc as (select c.id from classes c where c.modified >= to_date(?,'dd.mm.yy hh24:mi:ss'))" +
                    "select * from mc union all " +
                    "select child_id from (" +
                    " select class_id from class_attributes" +
                    " connect by self_class_id = prior class_id" +
                    " start with self_class_id in (select child_id from class_relations, mc where parent_id = mc.id)), class_relations where class_id = parent_id " +
                    "union all select child_id from class_relations, mc where parent_id = mc.id and distance > 0" );
            System.out.println("\t\t\tconnect!");

            // Выполняем  запрос
            st.setString(1, dateVersion);
            ResultSet rs = st.executeQuery();
            // Собираем идентификаторы классов в множество
            while( rs.next() ) {
                // Keeps the text between the first and last '#': A#B#C becomes B and A#B becomes
                // B, while an id without '#' is kept whole. The set removes duplicates coming from
                // the union.
                classes.add(rs.getString( "ID" ).replaceAll("(^.*?#)|(#.*?$)",""));
            }
            System.out.println("query has been execute!");

            // Закрываем
            rs.close();
            st.close();
            // An empty result means nothing changed since the build date, so no rebuild happens.
            if (classes.size() == 0){
                System.out.println("No need to build model");
                return  false;
            }

            PrintWriter out = null;
            try {
                // Classes.txt is written one id per line for ddl2hbm to read in
                // generateAndCompileSrc.
                out = new PrintWriter("Classes.txt");
                for (String hm : classes) {
                    System.out.println("List of modifications: "+ hm+" ");
                    out.println(hm);
                }
                out.close();
            }
            catch( Exception e ) {
                e.printStackTrace();
                throw new RuntimeException( "Не удалось создать список изменений модели!" );
            }
            System.out.println("Need to build model");
            return true;

        } catch( SQLException e ) {
            System.out.println("SQL Error");
            e.printStackTrace();
            System.out.println("\nNeed to build model");
            return true;
        } finally {
            if (ora_con != null) {
                try {
                    ora_con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
