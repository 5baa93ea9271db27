// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package runtime;

import sdk.GeneratorContext;

public class AppContainer {
    public static final AppContainer instance = new AppContainer();

    public final GeneratorContext generatorContext = new GeneratorContext();
}
