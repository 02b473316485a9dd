/*
 * Runs a full build as a JCommander command: the delegate fields collect schema, version, model,
 * application and manifest options, and run hands them to Model, Application and Eclipse in turn.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

/**
 * Полная сборка: бизнес-модель, бизнес-приложение и локальные настройки
 */
@Parameters(commandDescription = "Сборка бизнес-модели, бизнес-приложения и генерация конфигурационных параметров для запуска СП.")
public class AllCommand implements BMCommand {

	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

	@ParametersDelegate
	private ParameterList.ModelParameters modelParams = new ParameterList.ModelParameters();

	@ParametersDelegate
	private ParameterList.ApplicationParameters appParams = new ParameterList.ApplicationParameters();

	@ParametersDelegate
	private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

	@Override
	public void run() {
		// Each step gets only the option groups it takes; an exception from Model or Application
		// propagates and stops the later steps.
		new Model(sParams, vParams, modelParams, manifestParams).run();
		new Application(sParams, vParams, appParams, manifestParams).run();
		new Eclipse(sParams, vParams).run();
	}
}
