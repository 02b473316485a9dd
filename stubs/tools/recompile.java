/*
 * Stand-in for ddl2hbm's recompile (in ddl2hbm.jar): java -cp ddl2hbm.jar recompile <config.xml>.
 * Reports the schema's operations it recompiles, in recompile.log of the work folder.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class recompile {

    public static void main(String[] args) throws Exception {
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        String line = "Перекомпиляция операций схемы " + Ddl2hbm.text(config, "url") + " (" + Ddl2hbm.text(config, "user") + "): "
                + String.join(", ", Ddl2hbm.schemaClasses(config)) + " " + new Date();
        System.out.println(line);
        Files.write(new File("recompile.log").toPath(), (line + "\n").getBytes("UTF-8"));
    }
}
