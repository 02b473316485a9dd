/*
 * Stand-in for the platform's ddl2hbm (not to be had outside the platform).
 * java -jar ddl2hbm.jar <config.xml> <mode> [args]; <outputdir> is config/orm/common/outputdir.
 *   meta2class [Classes.txt]  model classes, <outputdir>/src/main/java/{settings.xml,version.info},
 *                             <outputdir>/src/main/resources/META-INF/mappings.lst
 *   meth2source               method sources of the application over the model classes
 *   source2class              <outputdir>/src/main/java/{settings.xml,version.info}
 *   meta2metamodel            metamodel.jar in the work folder
 *   AppCompileLogParser <log> [-p]  names the compile errors of an Ant log; with -p they end it with code 1
 * The classes are those of Classes.txt when given, else those of the schema at the config's url, user and psw.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Ddl2hbm {

    public static void main(String[] args) throws Exception {
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        String out = config.getElementsByTagName("outputdir").item(0).getTextContent().trim();
        String mode = args[1];
        List<String> classes = new ArrayList<>();
        if (mode.equals("meta2class") && args.length > 2 && new File(args[2]).exists()) {
            for (String line : Files.readAllLines(new File(args[2]).toPath())) {
                if (!line.trim().isEmpty()) {
                    classes.add(SchemaClasses.name(line));
                }
            }
        } else if (Arrays.asList("meta2class", "meth2source", "meta2metamodel").contains(mode)) {
            classes = schemaClasses(config);
        }
        switch (mode) {
            case "meta2class":
                StringBuilder mappings = new StringBuilder();
                for (String name : classes) {
                    write(out + "/src/main/java/ru/fentetec/platform/business/model/" + name + ".java",
                            "package ru.fentetec.platform.business.model;\n\npublic class " + name + " implements java.io.Serializable {\n"
                            + "    private String id;\n\n    public String getId() {\n        return id;\n    }\n\n"
                            + "    public void setId(String id) {\n        this.id = id;\n    }\n}\n");
                    mappings.append("ru/fentetec/platform/business/model/").append(name).append(".hbm.xml\n");
                }
                write(out + "/src/main/resources/META-INF/mappings.lst", mappings.toString());
                settings(config, out);
                break;
            case "meth2source":
                for (String name : classes) {
                    write(out + "/src/main/java/ru/fentetec/platform/business/impl/" + name + "Methods.java",
                            "package ru.fentetec.platform.business.impl;\n\nimport ru.fentetec.platform.business.model." + name + ";\n\n"
                            + "public class " + name + "Methods {\n    public String describe(" + name + " object) {\n"
                            + "        return \"" + name + " \" + object.getId();\n    }\n}\n");
                }
                break;
            case "source2class":
                settings(config, out);
                break;
            case "meta2metamodel":
                try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("metamodel.jar"))) {
                    jar.putNextEntry(new ZipEntry("metamodel.lst"));
                    jar.write(String.join("\n", classes).getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "AppCompileLogParser":
                List<String> errors = new ArrayList<>();
                for (String line : Files.readAllLines(new File(args[2]).toPath())) {
                    if (line.contains("error:")) {
                        errors.add(line.trim());
                    }
                }
                errors.forEach(e -> System.out.println("Ошибка компиляции: " + e));
                if (!errors.isEmpty() && Arrays.asList(args).contains("-p")) {
                    System.exit(1);
                }
                break;
            default:
                System.out.println("Неизвестный режим " + mode);
                System.exit(2);
        }
    }

    static void settings(Document config, String out) throws IOException {
        write(out + "/src/main/java/settings.xml", "<settings><url>" + text(config, "url") + "</url><user>" + text(config, "user")
                + "</user></settings>\n");
        write(out + "/src/main/java/version.info", "app.buildTimestamp=" + new Date() + "\n");
    }

    static List<String> schemaClasses(Document config) throws SQLException {
        return SchemaClasses.read(text(config, "url"), text(config, "user"), text(config, "psw"));
    }

    static String text(Document config, String tag) {
        return config.getElementsByTagName(tag).getLength() == 0 ? "" : config.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    static void write(String path, String text) throws IOException {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println("ddl2hbm: " + path);
    }
}
