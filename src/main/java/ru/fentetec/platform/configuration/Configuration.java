/*
 * Generates the configuration files for one schema into an output directory. main reads per-file
 * settings and database connection fields from GlobalSettings.xml for the schema named in the
 * third argument. It builds a version list from the properties XML given as the second argument,
 * which also writes build.properties through PropertiesXML.init. It then stores the platform
 * version and calls createFiles, which writes five XML settings files, copies three resources and
 * generates pom.xml. createFiles reads platform2mcaVersion, so main must set it first.
 */
package ru.fentetec.platform.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.cda.CdaConfigurator;
import ru.fentetec.platform.configuration.jaas.JaasConfigurator;
import ru.fentetec.platform.configuration.junit.JUnitConfigurator;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.pool.PoolConfigurator;
import ru.fentetec.platform.configuration.settings.SettingsConfigurator;
import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class Configuration
{
	/**
	 * Names of child elements under a schema node whose own children are collected as settings;
	 * any other child is checked against the connection fields.
	 */
	private static final String [] prop_files={"pool-settings","cda-settings","jaas-settings","settings","web","log4j","pom"};
	/**
	 * Left empty if createFiles is called without main; an empty string fails the regex, so
	 * web_old.xml is chosen.
	 */
	private static String platform2mcaVersion = "";

	public static String REPO_URL;
	public static String NAME_REPO;

	/**
	 * args[0] is prepended to file names as is, so it needs a trailing separator; args[1] is the
	 * properties XML path and args[2] the schema name.
	 */
	public static void main(String[] args) throws InstantiationException, IllegalAccessException {
		HashMap<String,String> params = listParams("GlobalSettings.xml", args[2]);
		ArrayList<PropertiesXML.Property> versionMap = new PropertiesXML().init(args[1], "build.properties", args[2]);
		platform2mcaVersion = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION);
		createFiles(params, args[0], args[1], args[2], versionMap);
	}
	
	public static void createFiles(HashMap<String,String> params,String rootPath,String buildProperties, String schema, ArrayList<PropertiesXML.Property> versionMap){
		PoolConfigurator pc = new PoolConfigurator ();
		pc.createDefaultConfigurator(params);
		pc.createXmlDocument(rootPath+"pool-settings.xml");
		
		CdaConfigurator cc = new CdaConfigurator();
		cc.createDefaultXml(rootPath+"cda-settings.xml");
		
		JaasConfigurator jc = new JaasConfigurator();
		jc.createDefaultXml(rootPath+"jaas-settings.xml", params);
		
		SettingsConfigurator sc = new SettingsConfigurator();
		sc.createDefaultXml(rootPath+"settings.xml",params);
		
		JUnitConfigurator ju = new JUnitConfigurator();
		ju.createDefaultXml(rootPath+"junit-settings.xml",params);
		
		FileDoc.copyFile("jetty.xml",rootPath+"jetty.xml");
		FileDoc.copyFile("log4j.properties", rootPath+"log4j.properties");
		// Examples: "2.51.3" and "2.100.0" match, while "2.49.0" and "3.0.1" select web_old.xml.
		String webXmlVersion = platform2mcaVersion.matches("2\\.([5-9]\\d|\\d{3,})\\..*") ? "web.xml" : "web_old.xml"; // для версий платформы 2.50 и выше используется новый web.xml, иначе web_old.xml
		FileDoc.copyFile(webXmlVersion, rootPath + "web.xml");
		PomConfigurator.create2MCAPomXml(versionMap, rootPath + "pom.xml", schema);
	}
	
	public static HashMap<String,String> listParams(String path,String schema) {
		Document doc = FileDoc.getParseDoc(path, false);
		HashMap<String,String> tmp = new HashMap<>();
		String url = "";
		String server = "";
		String port = "";
		String database = "";
		String user = "";
		String pass = "";
		boolean init = false;
		NodeList params = doc.getElementsByTagName("schema");
		List<String> prop_list = Arrays.asList(prop_files);
		for(int i =0 ; i < params.getLength() ; i++){
			Node currPar = params.item(i);
			// Each schema element must carry a name attribute, or getNamedItem yields null here.
			if(schema.equals(currPar.getAttributes().getNamedItem("name").getTextContent())){
			NodeList schemas = currPar.getChildNodes();	
				for(int j = 0 ; j < schemas.getLength() ; j++){
				Node files = schemas.item(j);
					if(prop_list.contains(files.getNodeName())){
						NodeList settings = files.getChildNodes();
						for(int k = 0 ; k < settings.getLength() ; k++)
						{
							if(!settings.item(k).getNodeName().equals("#text")){
								// Values are stored as "file#text": a setting element "max"
								// holding 10 under pool-settings gives max -> "pool-settings#10";
								// the same name in a later file overwrites it.
								tmp.put(settings.item(k).getNodeName(),files.getNodeName()+"#"+settings.item(k).getTextContent());
							}
						}
					}
					else if(!init){
						if("url".equals(files.getNodeName())){
							url = files.getTextContent();
						} 
						else if("server".equals(files.getNodeName())){
							server = files.getTextContent();
						}
						else if("port".equals(files.getNodeName())){
							port = files.getTextContent(); 
						}
						else if("database".equals(files.getNodeName())){
							database = files.getTextContent();
						}
						else if("user".equals(files.getNodeName())){
							user = files.getTextContent();
						}
						else if("psw".equals(files.getNodeName())){
							pass = files.getTextContent();
						}
					}
				}
			}
		}		
		// Without an explicit url one is built from its parts, e.g. db1, 1521, ORCL ->
		// jdbc:oracle:thin:@db1:1521:ORCL; absent parts stay empty strings.
		if(url.isEmpty()){
			url = "jdbc:oracle:thin:@" + server + ":" + port + ":" + database;
		}
		tmp.put("url", "all#" + url);
		return tmp;
	}
}
