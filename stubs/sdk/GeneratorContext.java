// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package sdk;

public class GeneratorContext {
    public Object reporterContext;
    public Object reporterConfig;
}
