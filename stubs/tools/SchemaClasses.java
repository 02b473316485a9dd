/*
 * Part of the stand-ins for the platform's tools (ddl2hbm, compiler-runner, core-metamodel-cache-starter):
 * the classes of the schema a tool is pointed at, read from its classes table (stubs/db.sql).
 * The password comes Base64-encoded, as GlobalSettings.xml keeps it.
 */
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SchemaClasses {

    static List<String> read(String url, String user, String psw) throws SQLException {
        List<String> classes = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, new String(Base64.getDecoder().decode(psw.trim()), StandardCharsets.UTF_8));
                ResultSet rs = connection.createStatement().executeQuery("select id from classes order by id")) {
            while (rs.next()) {
                classes.add(name(rs.getString(1)));
            }
        }
        return classes;
    }

    /** CLIENT, client: Client */
    static String name(String id) {
        return id.trim().substring(0, 1).toUpperCase() + id.trim().substring(1).toLowerCase();
    }
}
