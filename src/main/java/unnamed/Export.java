/*
 * Builds a zip backup of the libraries for a release. run fills in default credentials and
 * validates the version parameters, then start calls export("backup") and zips TARGET_FOLDER into
 * destFolder. export reads the properties XML. If it lists an artifact whose id starts with
 * "platform-parent-pom-", export generates pom.xml and delegates to Utils.mvnBackup. Otherwise it
 * connects to the repository and downloads each parsed library's jar, or its pom as a fallback,
 * into ibso/ or other/ subfolders. export sets the static PLATFORM2MCAVERSION and may prefix
 * TARGET_FOLDER, so createZip must run after it. Any failure is logged and exits with status 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.REPOUtils;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription =
    "Сборка резервной копии библиотек выпускаемого СП.",
    hidden = true)
public class Export implements BMCommand {

    private static Logger logger = Logger.getLogger(Export.class);

    /**
     * Static, so it is shared across instances; replaced with the parseLibs result in export's
     * repository branch.
     */
    protected static List<PropertiesXML.Property> list  = new ArrayList<>();

    /**
     * Mutable: export may prefix it with "target/", and downloadFile and createZip read the value
     * afterwards.
     */
    protected   String  TARGET_FOLDER = "export";

    /**
     * Group 1 captures the two dot-separated digit runs that come just before the trailing
     * "-digits" build suffix; getLastFile parses it with the yyyyMMdd.HHmmss format.
     */
    private static Pattern jarDatePattern = Pattern.compile("[\\w-]+[\\d.]+-([\\d]+\\.[\\d]+)-\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Static; export assigns it from versionMap and start then uses it as the zip base name.
     */
    private static String PLATFORM2MCAVERSION ="";

    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    protected ParameterList.ExportParameters exportParams = new ParameterList.ExportParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.UserParameters uParams = new ParameterList.UserParameters();

    @Override
    public void run() {
        validateParams();
        start();
    }

    private void validateParams() {
        vParams.validateCommonParameters();
        // Missing credentials get default values here, so REPOUtils always receives non-null user
        // and password.
        if (uParams.user == null) {
            uParams.user = "admin";
        }
        if (uParams.password == null) {
            uParams.password = "password";
        }
    }

    protected void start() {
        // Must precede createZip, since it sets the version used as the archive name and may
        // change the folder that gets archived.
        export("backup");
        try {
            createZip(TARGET_FOLDER, exportParams.destFolder, PLATFORM2MCAVERSION);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }

    protected void export(String buildTag) {
        logger.info("Распаковка ".concat(vParams.propsXml));
        try {
            // Called unconditionally, unlike the existence check in Eclipse.start.
            Utils.extractResources(vParams.propsXml, Thread.currentThread().getContextClassLoader().getResourceAsStream(vParams.propsXml));
            versionMap = new PropertiesXML().init(vParams.propsXml, "build.properties", "proxy");
            PLATFORM2MCAVERSION = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION); 
            // The presence of a parent pom artifact selects the Maven-based backup over
            // file-by-file repository downloads.
            Optional<PropertiesXML.Property> parentPom = versionMap.stream()
                .filter(property->property.getArtifactId().startsWith("platform-parent-pom-"))
                .findFirst();
            
            if(parentPom != null && parentPom.isPresent()) {
                PomConfigurator.createWarPomXml(versionMap, "pom.xml", "proxy", false);
                Utils.mvnBackup("./", exportParams.fullRepo);
                // Without fullRepo the folder to zip becomes "target/export".
                if(!exportParams.fullRepo)
                    TARGET_FOLDER = "target/".concat(TARGET_FOLDER);
            } else {
                logger.info("Подключение к ".concat(exportParams.repoUrl));
                REPOUtils repo = new REPOUtils(exportParams.repoUrl, uParams.user, uParams.password);
                logger.info("Создание директорий");
                // Both subfolders are created up front; each library is routed to one of them by
                // the groupId test below.
                FileUtils.forceMkdir(new File(TARGET_FOLDER.concat("/ibso")));
                FileUtils.forceMkdir(new File(TARGET_FOLDER.concat("/other")));

                list = Utils.parseLibs(new File(vParams.propsXml), buildTag);

                for (PropertiesXML.Property library : list) {
                    // Example: groupId "a.b", artifactId "core", version "1.2" gives libraryName
                    // "core-1.2", searchJar "core-1.2.jar" and partPath "a/b/core/1.2".
                    String libraryName = library.getArtifactId().concat("-").concat(library.getVersion());
                    String searchJar = libraryName.concat(".jar");
                    String partPath = library.groupId.replace('.', '/').concat("/").concat(library.artifactId).concat("/").concat(library.version);
                    List<String> listFiles = null;
                    // Не снепшоты
                    if (!searchJar.contains("-SNAPSHOT")) {
                        // Release versions are searched by their exact file name.
                        listFiles = repo.searchFileInArtifactory(searchJar);

                        // An artifact with no jar falls back to a .pom search; if neither is found
                        // the process exits.
                        if (listFiles.isEmpty()) {
                            logger.warn("Библиотека ".concat(searchJar).concat(" не найдена!"));
                            // Пытаюсь искать pom файл
                            searchJar = libraryName.concat(".pom");
                            listFiles = repo.searchFileInArtifactory(searchJar);
                            if (listFiles.isEmpty()) {
                                logger.error("Библиотека ".concat(searchJar).concat(" не найдена!"));
                                System.exit(1);
                            }
                        }
                        // Проверка полученных путей
                        boolean find = false;
                        // Every hit whose file name ends with searchJar and whose path contains
                        // partPath is downloaded; the partPath check rejects same-named files
                        // under other coordinates.
                        for (String itemPath : listFiles) {
                            String jarName = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());
                            if (jarName.endsWith(searchJar) && itemPath.contains(partPath)) {
                                find = true;
                                logger.info("Загрузка ".concat(searchJar).concat(" по пути ").concat(itemPath));
                                if (library.groupId.contains("ibso")
                                    || library.groupId.contains("ru.fentetec.platform")) {
                                    downloadFile(repo, "repo", itemPath, jarName, "/ibso/");
                                } else {
                                    downloadFile(repo, "repo", itemPath, jarName, "/other/");
                                }
                            }
                        }
                        // Reached when hits exist but none lies under partPath.
                        if (!find) {
                            logger.error("Библиотека ".concat(partPath).concat("/").concat(searchJar).concat(" не найдена!"));
                            System.exit(1);
                        }
                    } else { // snapshots
                        // "-SNAPSHOT" becomes a wildcard, e.g. "core-1.2-SNAPSHOT.jar" is searched
                        // as "core-1.2*.jar" to match timestamped snapshot files; sources jars are
                        // then removed.
                        listFiles = repo.searchFileInArtifactory(searchJar.replace("-SNAPSHOT", "*"));
                        listFiles = filterSourcesJar(listFiles);
                        if (listFiles.isEmpty()) {
                            logger.error("Библиотека ".concat(searchJar).concat(" не найдена!"));
                            // Пытаюсь искать pom файл
                            searchJar = libraryName.concat(".pom");
                            listFiles = repo.searchFileInArtifactory(searchJar.replace("-SNAPSHOT", "*"));
                            if (listFiles.isEmpty()) {
                                logger.error("Библиотека ".concat(searchJar).concat(" не найдена!"));
                                System.exit(1);
                            }
                        }
                        // Проверка полученных путей
                        String itemPath = getLastFile(listFiles);
                        String jarName = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());
                        // substringBeforeLast drops "-SNAPSHOT.jar", e.g. "core-1.2-SNAPSHOT.jar"
                        // becomes "core-1.2", so the timestamped name is matched by its prefix.
                        if (jarName.contains(StringUtils.substringBeforeLast(searchJar, "-"))
                            && itemPath.contains(partPath)) {
                            logger.info("Загрузка ".concat(jarName).concat(" по пути ").concat(itemPath));
                            if (library.groupId.contains("ibso")
                                || library.groupId.contains("ru.fentetec.platform")) {
                                downloadFile(repo, "repo", itemPath, jarName, "/ibso/");
                            } else {
                                downloadFile(repo, "repo", itemPath, jarName, "/other/");
                            }
                        } else {
                            logger.error("Библиотека ".concat(partPath).concat("/").concat(searchJar).concat(" не найдена!"));
                            System.exit(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Builds a new list in the original order, without any path containing "-sources.jar".
     */
    private List<String> filterSourcesJar(List<String> listFiles) {
        List<String> result = new ArrayList<>();
        for (String repoPath : listFiles) {
            if (!repoPath.contains("-sources.jar")) {
                result.add(repoPath);
            }
        }
        return result;
    }


    /**
     * Saves to TARGET_FOLDER + folder + jarName, e.g. "export" + "/ibso/" + "core-1.2.jar". For a
     * jar hit it also fetches the sibling .pom, while a pom-only hit downloads just the pom.
     */
    private void downloadFile(REPOUtils repo, String repoKey, String itemPath, String jarName, String folder) {
        repo.downloadFileInArtifactory(repoKey, itemPath,
            TARGET_FOLDER.concat(folder).concat(jarName));
        // pom
        if (itemPath.endsWith(".jar")) {
            repo.downloadFileInArtifactory(repoKey, itemPath.replace(".jar", ".pom"),
                TARGET_FOLDER.concat(folder).concat(jarName.replace(".jar", ".pom")));
        }
    }

    /**
     * Reorders the list in place. For each i from the last index down to 1, it compares against
     * every earlier j and swaps so the newer entry (later date, or the same date with a higher
     * build id) sits at i. The newest therefore ends up last and is returned. A single-element
     * list is returned as is, and an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private String getLastFile(List<String> listFiles) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss");

        for(int i = listFiles.size() - 1; i > 0; i--) {
            String itempath = listFiles.get(i);
            // Strips the directory and the extension, e.g. "x/core-1.2-A.B-7.jar" becomes
            // "core-1.2-A.B-7".
            String jarName1 = itempath.substring(itempath.lastIndexOf("/") + 1, itempath.lastIndexOf("."));
            Matcher matcher = jarDatePattern.matcher(jarName1);
            String dateString = "";
            // Names that do not match the pattern are skipped, both as candidates and as
            // comparison entries.
            if (matcher.find()) {
                dateString = matcher.group(1);
                Date date1 = df.parse(dateString);
                // The build id is the text after the last "-"; a non-numeric value throws
                // NumberFormatException, which export catches and turns into exit 1.
                Long id1 = Long.parseLong(StringUtils.substringAfterLast(jarName1, "-"));
                for (int j = 0; j < i; j++) {
                    itempath = listFiles.get(j);
                    String jarName2 = itempath.substring(itempath.lastIndexOf("/") + 1, itempath.lastIndexOf("."));
                    matcher = jarDatePattern.matcher(jarName2);
                    dateString = "";
                    if (matcher.find()) {
                        dateString = matcher.group(1);
                        Date date2 = df.parse(dateString);
                        Long id2 = Long.parseLong(StringUtils.substringAfterLast(jarName2, "-"));
                        // After a swap, date1 and id1 track the entry now at i, so the remaining j
                        // compare against the new candidate.
                        if (date1.getTime() < date2.getTime()
                            || (date1.getTime() == date2.getTime() && id1 < id2) ) {
                            String tmp = listFiles.get(j);
                            listFiles.set(j, listFiles.get(i));
                            listFiles.set(i, tmp);
                            date1 = date2;
                            id1 = id2;
                        }
                    }
                }
            }
        }
        return listFiles.get(listFiles.size() - 1);
    }

    /**
     * Создание архива с разрешением zip
     * @param folder путь к вернии для архивации
     * @param destFolder путь куда сохранить результат
     */
    private void createZip(String folder, String destFolder, String nameZip) throws ZipException {
        if(exportParams.fullRepo) {
            nameZip = nameZip + "_mvn_repo";
        }

        // Example: destFolder "out" and version "V" give "out/V.zip", or "out/V_mvn_repo.zip" with
        // fullRepo.
        String zipPath = destFolder.concat("/").concat(nameZip).concat(".zip");

        // A failed delete is only logged, and creating the archive still proceeds.
        if (Zip4jUtil.checkFileExists(zipPath)) {
            logger.info("Удаление уже существующего архива ".concat(zipPath));
            try {
                FileUtils.forceDelete(new File(zipPath));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info(String.format("Создание архива %s из папки %s", zipPath, folder));

        ZipFile zipFile = new ZipFile(zipPath);
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
        // false requests a single, unsplit archive, so the split length argument 1L does not
        // apply.
        zipFile.createZipFileFromFolder(new File(folder), zipParams, false, 1L);
    }

}
