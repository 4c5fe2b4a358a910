/*
 * Builds one shared default Spec from DefaultFactories.DEFAULT when the class is initialized.
 */
package unnamed;

public abstract class SharedSpec {
   public static final Spec defaultSpec = ComposeFactory.createDefaultSpec(DefaultFactories.DEFAULT);
}
