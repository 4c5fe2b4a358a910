package unnamed;

public abstract class TextRange {
   /**
    * setPair reuses and returns this one array, so a later call overwrites pairs already handed
    * out.
    */
   public final int[] pair = new int[2];
   public String text;

   /** Stores the two offsets and returns them, or returns null when either is negative or both are equal. */
   public final int[] setPair(int start, int end) {
      if (start >= 0 && end >= 0 && start != end) {
         int[] pair = this.pair;
         pair[0] = start;
         pair[1] = end;
         return pair;
      } else {
         return null;
      }
   }

   public final String getText() {
      String text = this.text;
      // Throws when text was never assigned instead of returning null.
      if (text == null) {
         EqualityUtil.throwUninitialized("text");
         throw null;
      } else {
         return text;
      }
   }

   public abstract int[] computeStart(int offset);

   public abstract int[] computeEnd(int offset);
}
