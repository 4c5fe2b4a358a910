/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): the activity-result registry's state. */
package unnamed;

public final class ExtrasHolder {
    public ComponentActivityBase activity;
    public java.util.Map requestCodes;
    public java.util.Map keys;
    public java.util.Map callbacks;
    public java.util.ArrayList launched;
    public java.util.Map results;
    public java.util.Map pending;
    public android.os.Bundle state;
}
