/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the content view's layout. */
package unnamed;

public final class LayoutDefaults {
    public static final android.view.ViewGroup.LayoutParams LAYOUT_PARAMS = new android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
}
