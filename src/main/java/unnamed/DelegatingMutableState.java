/*
 * Forwards value reads and writes to the held delegate, and returns the stored next context as its
 * successor.
 */
package unnamed;

public final class DelegatingMutableState implements BooleanState, ChainedState {
   public BooleanState delegate;
   public Context next;

   @Override
   public final Object getValue() {
      return this.delegate.getValue();
   }

   @Override
   public final void setValue(Object value) {
      this.delegate.setValue(value);
   }

   @Override
   public final Context getNext() {
      return this.next;
   }
}
