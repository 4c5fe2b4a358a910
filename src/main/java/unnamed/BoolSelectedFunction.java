package unnamed;

public final class BoolSelectedFunction extends ArityLambda implements TwoArgFunction {
    public final int mode;
    public final LayoutElement[] modifiers;

    public BoolSelectedFunction(LayoutElement[] modifiers, int mode) {
        super(2);
        this.mode = mode;
        this.modifiers = modifiers;
    }

    /**
     * Mode 0 passes true and any other mode false; target must be a LayoutTarget and density a
     * Number, or the casts throw ClassCastException.
     */
    @Override
    public final Object invoke(Object target, Object density) {
        int mode = this.mode;
        LayoutElement[] modifiers = this.modifiers;
        switch (mode) {
            case 0:
                return ViewUtil.layoutElements((LayoutTarget) target, true, modifiers, ((Number) density).floatValue());
            default:
                return ViewUtil.layoutElements((LayoutTarget) target, false, modifiers, ((Number) density).floatValue());
        }
    }
}
