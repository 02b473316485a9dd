/*
 * Declares groups of command-line options as public fields that JCommander fills in from the
 * annotated names, with field initializers supplying the value when an option is absent. Each
 * nested class is a separate group, so a command can combine several groups. The name -u is
 * declared in both ExportParameters and ImportParameters, each with its own default. Two groups
 * have a validateCommonParameters method that a caller runs after parsing to reject or normalize a
 * value.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterList {
	
	public static class SchemaParameters {

		@Parameter(names = "-s", description = "С какой схемы получать информацию.", required = true)
		public String schema;

		/**
		 * Rejects an empty schema and the literal unexpanded text ${version}; both cases throw a
		 * RuntimeException and leave the field unchanged.
		 */
		public void validateCommonParameters() {
			if (schema.isEmpty() || "${version}".equals(schema)) throw new RuntimeException("Не введена схема!");
		}
	}
	
	public static class VersionParameters {

		@Parameter(names = "-v", description = "Версия Сервера Приложений.", required = false)
		public String propsXml = "PROD";
		
		/**
		 * Normalizes propsXml to end in .xml: the default PROD becomes PROD.xml, while a value
		 * already ending in .xml is kept as is, so calling it again changes nothing more.
		 */
		public void validateCommonParameters() {
			if (!propsXml.endsWith(".xml"))
				propsXml += ".xml";
			}
	}
	
	/**
	 * The -o flag is false when absent, like every boolean option in these groups, because
	 * JCommander sets a boolean flag to true by its presence alone.
	 */
	public static class MainfestParameters {
		
		@Parameter(names = "-o", description = "Флаг, собрать в качестве OSGI-модуля.", required = false)
		public boolean osgiManifest;
	}
	
	/**
	 * Both credentials are optional and stay null when not given, since neither field has an
	 * initializer.
	 */
	public static class UserParameters {

		@Parameter(names = "-p", description = "Пароль учетной записи пользователя.", required = false)
		public String password;
		
		@Parameter(names = "-l", description = "Учетная запись пользователя.", required = false)
		public String user;
	}
	
	public static class ModelParameters {
		
		@Parameter(names = "-no_constraints", description = "Флаг, не добавлять ограничения целостности (только для DBI).", required = false)
		public boolean noConstraints;
		
		@Parameter(names = "-no_indexes", description = "Флаг, не добавлять индексы (только для DBI).", required = false)
		public boolean noIndexes;		
	}
	
	public static class WarParameters {

		@Parameter(names = "-skip_adg", description = "Флаг, удалить из war классы для ADG.", required = false)
		public boolean skip_adg;

		@Parameter(names = "-no_schema", description = "Флаг, исключить из сборки бизнес-модель и бизнес-приложение.", required = false)
		public boolean no_schema;

		/**
		 * hidden = true keeps this option out of JCommander's usage output while still parsing it,
		 * as with -proxy_job and -i_upload.
		 */
		@Parameter(names = "-deploy", description = "Флаг, генерация служебного файла с расширением .deploy.", required = false, hidden = true)
		public boolean deploy;
		
		@Parameter(names = "-exclude_libs", description = "Флаг, без библиотек Oracle.", required = false)
		public boolean exclude_libs;		

		@Parameter(names = "-debug", description = "Флаг, включить режим отладки.", required = false)
		public boolean debug;
		
		@Parameter(names = "-proxy_job", description = "Флаг, сборка proxy war.", required = false, hidden = true)
		public boolean proxy_job;		
				
		@Parameter(names = "-metamodel", description = "Флаг, добавить собранную метамодель в war (только для DBI).", required = false)
		public boolean metamodel;		
	}

	public static class TestParameters {
		
		/**
		 * Defaults to an empty string, not null, when -sql is not given.
		 */
		@Parameter(names = "-sql", description = "SQL-запрос со списком тестов для Машины Тестирования.", required = false)
		public String sql = "";
	}	

	public static class ExportParameters {

		@Parameter(names = "-d", description = "Директория назначения.", required = false)
		public String destFolder = ".";
		
		/**
		 * Unlike the -u default in ImportParameters, this default has no trailing slash.
		 */
		@Parameter(names = "-u", description = "URL Artifactory.", required = false)
		public String repoUrl = "http://localhost/artifactory";
		
		@Parameter(names = "-full", description = "Флаг, сборка полного maven-репозитория при выпуске Сервера Приложений.", required = false)
		public boolean fullRepo;
	}

	public static class ImportParameters {

		/**
		 * Holds the same default text as propsXml in VersionParameters, but no validation method
		 * appends .xml here.
		 */
		@Parameter(names = "-f", description = "Имя файла-архива с библиотеками Сервера Приложений.", required = false)
		public String targetFile = "PROD";			

		@Parameter(names = "-u", description = "Ссылка на репозиторий в Nexus. Ссылка должна оканчиваться на \"repository/\".", required = false)
		public String repoUrl = "http://localhost/artifactory/";	
		
		@Parameter(names = "-i", description = "Идентификатор (ID) сервера, на который будут импортированы библиотеки.", required = false)
		public String id = "localhost";	
		
		@Parameter(names = "-repo", description = "Значение = \"nexus\" - указание, что в качестве репозитория выступает Nexus.", required = false)
		public String repoType = "Artifactory";
		
		@Parameter(names = "-libs_repo", description = "Название репозитория для третьесторонних библиотек.", required = false)
		public String libsRepo = "libs-releases-local";
		
		@Parameter(names = "-ibso_repo", description = "Название репозитория, в который будут импортироваться модули Сервера Приложений.", required = false)
		public String ibsoRepo = "pdt";		
	}

	public static class ApplicationParameters {
		
		@Parameter(names = "-nogen", description = "Флаг, отключить генерацию исходных кодов при сборке бизнес-приложения.", required = false)
		public boolean noGen;
		
		@Parameter(names = "-i_upload", description = "Флаг, запрет использования пакетов Oracle, не поддержанных на стороне Сервера Приложений.", required = false, hidden = true)
		public boolean uploadInterface;

		@Parameter(names = "-view", description = "Флаг, генерация представлений через compiller-runner.", required = false)
		public boolean view;
	}
	
	public static class OptimizeParameters {
		
		@Parameter(names = "-update", description = "Флаг, валидация и деплой ТБП и операций, изменённых с момента последнего запуска бизнес-приложения.", required = false)
		public boolean update;
	}
	
	public static class HelpParameters {

		/**
		 * With no names, this is JCommander's main parameter, so every positional argument is
		 * collected into this list; it starts empty rather than null when none are given.
		 */
		@Parameter(description = " [<название команды> [<..>]]", required = false)
		public List<String> name = new ArrayList<String>();
	}

}
