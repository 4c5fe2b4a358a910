/*
 * Pairs forward and backward unary functions into ConverterPair objects and keeps nine prebuilt
 * pairs as shared constants for enter and exit fade, scale, move, slide and stretch. Each constant
 * is built once, during class initialization, through createSpec.
 */
package unnamed;

public abstract class AnimationSpecs {

    /**
     * The integer passed to each lambda holder selects which function it runs, and each spec pairs
     * two different selectors.
     */
    public static final ConverterPair enterFadeSpec = createSpec(new ConverterLambdas(22), new ExtraConverterLambdas(9));
    
    public static final ConverterPair exitFadeSpec = createSpec(new ConverterLambdas(23), new ConverterLambdas(24));
    
    public static final ConverterPair enterScaleSpec = createSpec(new ConverterLambdas(25), new ConverterLambdas(26));
    
    public static final ConverterPair exitScaleSpec = createSpec(new ConverterLambdas(27), new ConverterLambdas(28));
    
    public static final ConverterPair enterMoveSpec = createSpec(new ConverterLambdas(29), new ExtraConverterLambdas(0));
    
    public static final ConverterPair exitMoveSpec = createSpec(new ExtraConverterLambdas(1), new ExtraConverterLambdas(2));
    
    public static final ConverterPair enterSlideSpec = createSpec(new ExtraConverterLambdas(3), new ExtraConverterLambdas(4));
    
    public static final ConverterPair exitSlideSpec = createSpec(new ExtraConverterLambdas(5), new ExtraConverterLambdas(6));
    
    public static final ConverterPair enterStretchSpec = createSpec(new ExtraConverterLambdas(7), new ExtraConverterLambdas(8));

    /**
     * Returns a new ConverterPair on every call. The first argument becomes forward and the second
     * becomes backward, and neither is checked for null.
     */
    public static final ConverterPair createSpec(UnaryFunction reference, UnaryFunction reference2) {
        ConverterPair spec = new ConverterPair();
        spec.forward = reference;
        spec.backward = reference2;
        return spec;
    }
}
