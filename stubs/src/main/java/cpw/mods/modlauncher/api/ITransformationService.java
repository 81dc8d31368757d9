// Stand-in for ModLauncher's ITransformationService (the host, not served by Maven Central): only what the mod calls.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException;

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
