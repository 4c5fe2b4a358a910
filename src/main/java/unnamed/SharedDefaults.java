/*
 * Builds one shared Spec from DefaultFactory when the class is initialized.
 */
package unnamed;

public abstract class SharedDefaults {
   public static final Spec defaultSpec = ComposeFactory.createSpec(new DefaultFactory(4));
}
