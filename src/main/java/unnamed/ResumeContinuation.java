/*
 * Stores the value it is resumed with and calls the owning suspend function again with itself, so
 * that function can continue from the saved label and state.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationImpl {
   public final SuspendFunction owner;

   public long state;
   public Object result;
   public int label;

   public ResumeContinuation(SuspendFunction owner, ContinuationImpl continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks the continuation as resumed before re-entering the suspend call.
      label |= Integer.MIN_VALUE;
      return owner.invoke(0L, null, this);
   }
}
