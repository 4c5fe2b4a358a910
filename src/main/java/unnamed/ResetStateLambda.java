/*
 * A Callback0 whose action depends on classId. With 0 it returns the packed value of
 * owner.valueState, boxed through PackedValue.box. With 1 and every other id it sets owner.active
 * to false and returns unit. owner must be set before invoke.
 */
package unnamed;

public final class ResetStateLambda implements Callback0 {
    public ControllerState owner;
    public final int classId;

    public ResetStateLambda(int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        int i = this.classId;
        UnitValue unit = UnitValue.INSTANCE;
        ControllerState owner = this.owner;
        switch (i) {
            case 0:
                return PackedValue.box(((PackedValue) owner.valueState.getValue()).packed);
            case 1:
                owner.active = false;
                return unit;
            default:
                owner.active = false;
                return unit;
        }
    }
}
