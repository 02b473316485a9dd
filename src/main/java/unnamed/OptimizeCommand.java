/*
 * Defines a command-line command whose run checks the version and schema parameter groups, then
 * starts a model optimization followed by an application optimization, both built from the same
 * three parameter objects that the parser fills through the delegated fields.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

@Parameters(
        commandDescription = "Валидация бизнес-приложения только для измененных ТБП и операций с момента времени указанного в файле version.info в business-model-*.jar и business-application-*.jar."
)
public class OptimizeCommand implements BMCommand{

    /**
     * Created at declaration so the parser has an object to fill with this group's options.
     */
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();

    public OptimizeCommand () {
    }

    @Override
    public void run() {
        // Both checks run before either optimization object is built.
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        ModelOptimize m = new ModelOptimize(sParams, vParams, optimizeParams);
        m.start();
        // The application step starts only after the model step's start call returns.
        ApplicationOptimize a = new ApplicationOptimize(sParams, vParams, optimizeParams);
        a.start();
    }
}
