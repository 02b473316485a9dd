/*
 * Unpacks the archive named by targetFile into the working directory and uploads its jars and poms
 * to a remote Maven repository. run normalizes the parameters first, and start depends on that: it
 * expects a ".zip" suffix and a repoUrl with no trailing separator. The export/ibso folder is
 * processed before export/other, and each one goes to its own repository path under repoUrl. A
 * file is skipped if a file of the same name is already in the repository. Any failure ends the
 * process with exit code 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.REPOUtils;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Импорт модулей Сервера Приложений в Nexus.", hidden = true)
public class Import implements BMCommand {

    private static Logger logger = Logger.getLogger(Import.class);
    
    /**
     * Compared with the lowercased repoType, so every value other than this one selects the
     * Artifactory search in checkJar.
     */
    private static final String NEXUS = "nexus";
    /**
     * Both folders are relative to the working directory and are only filled by extractAll("."),
     * so the archive must contain export/ibso and export/other.
     */
    private static final String IBSO_FOLDER = "./export/ibso";
    private static final String OTHER_FOLDER = "./export/other";

    @ParametersDelegate
    private ParameterList.ImportParameters importParams = new ParameterList.ImportParameters();
    @ParametersDelegate
    private ParameterList.UserParameters uParams = new ParameterList.UserParameters();
    
    @Override
    public void run() {
        validateParams();
        start();
    }
    
    private void validateParams() {
        // For example, "libs" becomes "libs.zip", while "libs.zip" is left as it is.
        if (!importParams.targetFile.endsWith(".zip")) {
            importParams.targetFile = importParams.targetFile + ".zip";
        }
        // removeEnd strips only one trailing separator, so "x//" becomes "x/".
        if (importParams.repoUrl.endsWith("/")) {
            importParams.repoUrl = StringUtils.removeEnd(importParams.repoUrl, "/");
        } else if (importParams.repoUrl.endsWith("\\")) {
            importParams.repoUrl = StringUtils.removeEnd(importParams.repoUrl, "\\");
        }
        // Missing credentials fall back to fixed defaults.
        if (uParams.user == null) {
            uParams.user = "admin";
        }
        if (uParams.password == null) {
            uParams.password = "password";
        }
        // Lowercasing makes the NEXUS check in checkJar ignore case.
        importParams.repoType = importParams.repoType.toLowerCase();
    }
    
    private void start() {
        try {
            ZipFile libsZip = new ZipFile(importParams.targetFile);
            libsZip.extractAll(".");
            REPOUtils repo = new REPOUtils(importParams.repoUrl, uParams.user, uParams.password);
            logger.info("Деплой ibso библиотек:");
            checkAndDeployJars(IBSO_FOLDER, repo, "/" + importParams.ibsoRepo);
            logger.info("Деплой сторонних библиотек:");
            checkAndDeployJars(OTHER_FOLDER, repo, "/" + importParams.libsRepo);
        } catch (Exception e) {
            logger.info("Ошибка импорта!");
            logger.info(e.getMessage(), e);
            System.exit(1);
        }
        logger.info("Импорт выполнен успешно.");
    }

    private void checkAndDeployJars(String folder, REPOUtils repo, String repository)
        throws ZipException, IOException {

        // Only the name suffix is checked, so an entry named like "x.jar" is accepted even if it
        // is a directory.
        File[] fileList = new File(folder).listFiles(new FilenameFilter() {

            // только jar и pom
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar") || name.endsWith(".pom");
            }
        });
        // listFiles returns null when the folder does not exist or is not a directory. An empty
        // result is rejected in the same way.
        if (fileList == null || fileList.length == 0) {
            throw new RuntimeException(String.format("Folder %s doesn't exist or empty", folder));
        }
        // Files are sorted by name, case-sensitively, so the deploy order is deterministic between
        // runs.
        Arrays.sort(fileList, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        for (File file : fileList) {
            String libName = file.getName();
            // Files already in the repository are skipped completely, so neither the jar nor its
            // pom is uploaded again.
            if (!checkJar(repo, libName)) {
                if (libName.endsWith(".pom")) {                    
                    // A pom is deployed alone only when no jar sits beside it. For lib-1.0.pom
                    // next to lib-1.0.jar, this branch does nothing, and the jar's own turn
                    // deploys both together.
                    if (!new File(file.getPath().replace(".pom", ".jar")).exists()) {
                        deployPom(file, folder, repository);
                    }
                } else {
                    String pom = libName.replace(".jar", ".pom");     
                    if (new File(file.getPath().replace(".jar", ".pom")).exists()) {
                        deployJarWithPom(file, pom, folder, repository);
                    } else {
                        logger.warn(pom.concat(" не найден."));
                        // Falls back to the pom.xml packed inside the jar itself.
                        deployJar(file, folder, repository);
                    }
                }
            }
        }
    }

    private void deployPom(File pomFile, String jarFolder, String repository) {
        logger.info("Деплоим parent-pom в artifactory.");
        // A failed deploy exits at once, so the files after this one are never processed.
        boolean result = Utils.mvnDeployPom(pomFile.getName(), jarFolder, importParams.repoUrl.concat(repository), importParams.id);
        if (!result) {
            logger.error("Ошибка: parent-pom ".concat(pomFile.getName()).concat(" не была задеплоена в репозиторий!"));
            System.exit(1);
        }
    }
    
    private void deployJarWithPom(File jarFile, String pom, String jarFolder, String repository) {
        logger.info("Деплоим библиотеку в artifactory.");
        boolean result = Utils.mvnDeploy(jarFile.getName(), jarFolder, pom, importParams.repoUrl.concat(repository), importParams.id);
        if (!result) {
            logger.error("Ошибка: Библиотека ".concat(jarFile.getName()).concat(" не была задеплоена в репозиторий!"));
            System.exit(1);
        }
    }
    
    /**
     * Returns true only when the last "/" segment of a returned path equals the name, ignoring
     * case. For example, "com/x/lib/1.0/lib-1.0.jar" gives "lib-1.0.jar". A path with no "/" is
     * compared as a whole.
     */
    private boolean checkJar(REPOUtils repo, String file) {
        logger.info("Поиск ".concat(file).concat(" в репозитории..."));
        List<String> paths = importParams.repoType.equals(NEXUS) 
            ? repo.searchFileInNexus(file)
            : repo.searchFileInArtifactory(file);
        if (!paths.isEmpty()) {
            for (String libPath : paths) {
                String jarName = libPath.substring(libPath.lastIndexOf("/") + 1, libPath.length());
                if (jarName.equalsIgnoreCase(file)) {
                    logger.warn("Библиотека ".concat(jarName).concat(" уже имеется!"));
                    return true;
                }
            }                    
        }
        logger.info("Библиотека не найдена.");
        return false;
    }

    private void deployJar(File jarFile, String jarFolder, String repository) throws ZipException {
        boolean foundPom = false;
        ZipFile jar = new ZipFile(jarFile);
        for (int i = 0; i < jar.getFileHeaders().size(); i++) {
            FileHeader file = (FileHeader) jar.getFileHeaders().get(i);
            // The regex removes a version suffix that starts with "-digit", along with ".jar". So
            // "foo-bar-1.2.3.jar" becomes "foo-bar", and only the first entry ending in
            // "/foo-bar/pom.xml" is used.
            if (file.getFileName().endsWith("/" + jarFile.getName().replaceFirst("(-\\d.*)?\\.jar$", "") + "/pom.xml")) {
                file.setFileName("./export/pom.xml");
                jar.extractFile(file, ".");
                foundPom = true;
                break;
            }
        }
        boolean result = false;
        if (foundPom) {
            logger.info("Деплоим библиотеку в репозиторий.");
            // jarFolder is ./export/ibso or ./export/other, so "../pom.xml" resolves to the
            // ./export/pom.xml extracted above.
            result = Utils.mvnDeploy(jarFile.getName(), jarFolder, "../pom.xml", importParams.repoUrl.concat(repository), importParams.id);
            if (!result) {
                logger.error("Ошибка: Библиотека ".concat(jarFile.getName()).concat(" не была задеплоена в репозиторий!"));
                System.exit(1);
            }
            try {
                // If the file is already gone, deleteIfExists returns false, and that is also
                // treated as a fatal error.
                if (!Files.deleteIfExists(Paths.get("./export/pom.xml"))) {
                        logger.error("Ошибка: pom.xml не был удален!");
                        System.exit(1);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                System.exit(1);
            }
        } else {
            // A jar with neither a sibling pom nor an embedded pom.xml stops the whole import.
            logger.error("Ошибка: ".concat(jarFile.getName()).concat(" не был задеплоен из-за отсутствия pom.xml"));
            System.exit(1);
        }
    }
}
