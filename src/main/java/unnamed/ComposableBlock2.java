/*
 * Dispatches on kind to render one of five button or text layouts. invoke gets a composer and an
 * int flag word. It either emits the content or skips the composer's group, and it always returns
 * the unit value. Kind 2 builds a nested instance of kind 3 that shares the same content lambda,
 * wraps it with composableLambda and passes it into text. content must be assigned before invoke
 * runs, because every branch hands it to button, either directly or through the nested block.
 */
package unnamed;

public final class ComposableBlock2 implements ComposeFunction2 {
    /**
     * Not set by the constructor, so callers assign it after construction; case 2 copies it into
     * the nested block it creates.
     */
    public ComposeLambda content;
    public final int kind;

    public ComposableBlock2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UnitValue unit = UnitValue.INSTANCE;
        int kind = this.kind;
        ComposeLambda composeLambda = this.content;
        ComposerHandle composer = (ComposerHandle) obj;
        int changed = ((Integer) obj2).intValue();
        switch (kind) {
            case 0:
                // shouldExecute receives bit 0 of changed, plus whether the low two bits differ
                // from 2; for example changed=2 gives (0, false) and changed=3 gives (1, true).
                // When it returns false, the group is skipped and nothing is emitted.
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ButtonComposables.button(composeLambda, null, false, false, 0L, 0.0f, 0.0f, 0.0f, FloatFormatter.primaryContent, composer, 100663296, 254);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 1:
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ButtonComposables.button(composeLambda, null, false, false, 0L, 0.0f, 0.0f, 0.0f, ButtonContents.content, composer, 100663296, 254);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 2:
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    String text = ResourceStrings.stringResource(2131296306, composer);
                    // Kind 3 makes the nested block render a button with SlotContents.content,
                    // using this block's content lambda.
                    ComposableBlock2 block = new ComposableBlock2(3);
                    block.content = composeLambda;
                    TextComposables.text(text, null, 0L, 0L, null, 0L, null, 0L, ComposeFactory.composableLambda(-1975272609, block, composer), null, null, false, 0.0f, 0.0f, 0.0f, null, composer, 100663296, 65278);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 3:
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ButtonComposables.button(composeLambda, null, false, false, 0L, 0.0f, 0.0f, 0.0f, SlotContents.content, composer, 100663296, 254);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            // Any kind other than 0 to 3 lands here and renders with
            // FloatFormatter.secondaryContent.
            default:
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ButtonComposables.button(composeLambda, null, false, false, 0L, 0.0f, 0.0f, 0.0f, FloatFormatter.secondaryContent, composer, 100663296, 254);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
        }
    }
}
