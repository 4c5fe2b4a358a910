/*
 * Acts as a context that holds only itself. getKey returns the key field, and fold applies the
 * operation once to this element. plus, minusKey and get defer to ContextOps. The no-argument
 * constructor sets the key to the never-equal policy object.
 */
package unnamed;

public abstract class ContextElement implements ContextBase {
   public ContextKey key;

   public ContextElement() {
      EqualityPolicy neverEqualPolicy = EqualityPolicy.neverEqualPolicy;
      this.key = neverEqualPolicy;
   }

   @Override
   public final ContextKey getKey() {
      return this.key;
   }

   @Override
   public final Context plus(Context context) {
      return ContextOps.plus(this, context);
   }

   @Override
   public ContextBase minusKey(ContextKey key) {
      return ContextOps.minusKey(this, key);
   }

   @Override
   public final Object fold(FoldOperation operation, Object initial) {
      return operation.apply(initial, this);
   }

   @Override
   public Context get(ContextKey key) {
      return ContextOps.get(this, key);
   }

   // Leaves the key unset.
   public ContextElement(int flags) {}
}
