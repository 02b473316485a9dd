/*
 * Stand-in for the repository manager (Artifactory and Nexus) that BuildManager and Maven talk to.
 * Stores files in a folder, one subfolder per repository key:
 *   GET/HEAD/PUT /artifactory/<key>/<path> and /repository/<key>/<path> (Maven deploy and download;
 *   GET of the key "repo" looks in every key);
 *   GET /artifactory/api/search/artifact?name=<file name, * allowed> (Artifactory quick search);
 *   GET /service/rest/v1/search/assets?name=<artifactId> (Nexus asset search).
 * Run: java RepositoryServer.java <storage folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryServer {

    private static Path root;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", RepositoryServer::handle);
        server.start();
        System.out.println("Repository on port " + args[1] + ", files in " + root);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String name = query == null ? "" : param(query, "name");
            if (path.endsWith("/api/search/artifact")) {
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.indexOf("/api/search/"));
                List<String> uris = files().stream().filter(p -> glob(name, p.getFileName().toString()))
                        .map(p -> "{\"uri\":\"" + base + "/api/storage/" + root.relativize(p).toString().replace('\\', '/') + "\"}")
                        .collect(Collectors.toList());
                send(ex, 200, "{\"results\":[" + String.join(",", uris) + "]}");
            } else if (path.endsWith("/service/rest/v1/search/assets")) {
                // Items carry only a path, whereas the real asset search also returns fields such
                // as downloadUrl, repository and checksum.
                List<String> items = files().stream().filter(p -> p.getNameCount() - root.getNameCount() >= 4
                        && p.getParent().getParent().getFileName().toString().equals(name))
                        .map(p -> "{\"path\":\"" + relative(p) + "\"}").collect(Collectors.toList());
                // Everything goes out as one page with a null continuationToken; the real asset
                // search pages its results and returns a token while more remain.
                send(ex, 200, "{\"items\":[" + String.join(",", items) + "],\"continuationToken\":null}");
            } else {
                file(ex, path.replaceFirst("^/(artifactory|repository)/", ""));
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void file(HttpExchange ex, String keyAndPath) throws IOException {
        int slash = keyAndPath.indexOf('/');
        if (slash <= 0 || keyAndPath.contains("..")) {
            send(ex, 400, "bad path");
            return;
        }
        String key = keyAndPath.substring(0, slash);
        String path = keyAndPath.substring(slash + 1);
        Path target = root.resolve(key).resolve(path);
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            Files.createDirectories(target.getParent());
            Files.copy(ex.getRequestBody(), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            send(ex, 201, "");
            return;
        }
        if (!Files.isRegularFile(target) && key.equals("repo")) {
            try (Stream<Path> keys = Files.list(root)) {
                target = keys.map(k -> k.resolve(path)).filter(Files::isRegularFile).findFirst().orElse(target);
            }
        }
        // Any method other than PUT and HEAD, DELETE included, is served as a download here, while
        // real repository managers delete the artifact on DELETE.
        if (!Files.isRegularFile(target)) {
            send(ex, 404, "not found");
        } else if (method.equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else {
            ex.sendResponseHeaders(200, Files.size(target));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(target, out);
            }
        }
    }

    private static List<Path> files() {
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith("maven-metadata"))
                    .filter(p -> !p.getFileName().toString().matches(".*\\.(md5|sha1|sha256|sha512)$")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Path inside its repository key. */
    private static String relative(Path p) {
        Path r = root.relativize(p);
        return r.subpath(1, r.getNameCount()).toString().replace('\\', '/');
    }

    private static boolean glob(String pattern, String name) {
        String regex = java.util.Arrays.stream(pattern.split("\\*", -1)).map(java.util.regex.Pattern::quote).collect(Collectors.joining(".*"));
        return name.matches(regex);
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
