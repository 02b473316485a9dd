/*
 * Stand-in for the platform's compiler-runner (not to be had outside the platform).
 * java -jar compiler-runner.jar -url U -user U -psw P -mmhost H -mmport P -mmuser U -mmpsw P (-c|-i|-v) -t <folder> -b <batch>
 *   -c, -i  write the schema's constraints / indexes (one for each class of the schema) into the -t folder
 *   -v      asks the metamodel cache at H:P for the classes and writes their view sources under -t
 */
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CompilerRunner {

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        String url = a.get(a.indexOf("-url") + 1);
        String target = a.get(a.indexOf("-t") + 1);
        if (a.contains("-c") || a.contains("-i")) {
            StringBuilder constraints = new StringBuilder();
            StringBuilder indexes = new StringBuilder();
            for (String name : SchemaClasses.read(url, a.get(a.indexOf("-user") + 1), a.get(a.indexOf("-psw") + 1))) {
                constraints.append("<constraint name=\"PK_").append(name.toUpperCase()).append("\"/>");
                indexes.append("<index name=\"IX_").append(name.toUpperCase()).append("_ID\"/>");
            }
            if (a.contains("-c")) {
                write(target + "/constraints.xml", "<constraints schema=\"" + url + "\">" + constraints + "</constraints>\n");
            }
            if (a.contains("-i")) {
                write(target + "/indexes.xml", "<indexes schema=\"" + url + "\">" + indexes + "</indexes>\n");
            }
        }
        if (a.contains("-v")) {
            String host = a.get(a.indexOf("-mmhost") + 1);
            String port = a.get(a.indexOf("-mmport") + 1);
            String classes;
            try (InputStream in = new URL("http://" + host + ":" + port + "/").openStream()) {
                classes = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String name : classes.split("\\s+")) {
                if (!name.isEmpty()) {
                    write(target + "/src/main/java/ru/fentetec/platform/business/views/" + name + "View.java",
                            "package ru.fentetec.platform.business.views;\n\npublic class " + name + "View {\n"
                            + "    public String name() {\n        return \"" + name + "\";\n    }\n}\n");
                }
            }
        }
    }

    static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println("compiler-runner: " + path);
    }
}
