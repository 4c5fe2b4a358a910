package unnamed;

import java.lang.invoke.VarHandle;

public final class StateHolder {
   public NodeScope scope;
   public BooleanState enabledFlag;
   public BooleanState visibleFlag;
   public long lastUpdate;

   public final void renderEffect(int changed, u50 composer) {
      composer.Y(-318043801);
      // Bit 4 marks this holder as changed since the last composition and bit 2 as unchanged. The
      // body is skipped only when the low two bits read exactly 2.
      int dirty = changed | (composer.h(this) ? 4 : 2);
      boolean shouldRun = composer.O(dirty & 1, (dirty & 3) != 2);
      if (shouldRun) {
         Object remembered = composer.L();
         ComposerKey empty = ComposeRuntime.emptyMarker;
         if (remembered == empty) {
            remembered = ReflectionHelper.newState(null);
            composer.h0(remembered);
         }

         NullableState state = (NullableState) remembered;
         // With both flags false no effect launches, but the group is still closed.
         if (!((Boolean) this.visibleFlag.getValue()).booleanValue() && !((Boolean) this.enabledFlag.getValue()).booleanValue()) {
            composer.X(-143455237);
            composer.p(false);
         } else {
            composer.X(-144841960);
            boolean changedThis = composer.h(this);
            Object block = composer.L();
            // A new effect block is built when this holder changed or none has been remembered
            // yet.
            if (changedThis || block == empty) {
               block = new EffectBlocks(state, this, null, 5);
               composer.h0(block);
            }

            ComposeModifiers.launchEffect((c50) block, composer, this);
            composer.p(false);
         }
      } else {
         composer.R();
      }

      x41 restartScope = composer.r();
      if (restartScope != null) {
         RestartLambdas block = new RestartLambdas(11);
         block.holder = this;
         VarHandle.storeStoreFence();
         restartScope.d = block;
      }

   }
}
