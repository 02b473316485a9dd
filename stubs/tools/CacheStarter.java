/*
 * Stand-in for the platform's core-metamodel-cache-starter (not to be had outside the platform).
 * java -jar core-metamodel-cache-starter.jar -url U -user U -psw P -folder <mm folder> -port P
 * Writes the schema's metamodel (its class list) into the folder and serves it on http://localhost:P/ until stopped.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CacheStarter {

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        File folder = new File(a.get(a.indexOf("-folder") + 1));
        folder.mkdirs();
        byte[] classes = String.join("\n", SchemaClasses.read(a.get(a.indexOf("-url") + 1), a.get(a.indexOf("-user") + 1),
                a.get(a.indexOf("-psw") + 1))).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "metamodel.lst").toPath(), classes);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a.get(a.indexOf("-port") + 1))), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, classes.length);
            ex.getResponseBody().write(classes);
            ex.close();
        });
        server.start();
        System.out.println("core-metamodel-cache-starter: " + a.get(a.indexOf("-url") + 1) + " served on " + server.getAddress());
    }
}
