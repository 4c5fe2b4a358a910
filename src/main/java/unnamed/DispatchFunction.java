/*
 * One Callback1 whose behaviour is chosen by classId. With 0 it cancels the Cancellable target and
 * returns unit. With 1 and 2 it returns whether the argument's key or id equals the target's. With
 * any other value it reads the float array from a MatrixValue argument and, only while the target
 * node is attached, passes it to the node's owner through applyTransform. Every branch casts
 * target, so target must hold the matching type before invoke runs.
 */
package unnamed;

public final class DispatchFunction implements Callback1 {
    public Object target;
    public final int classId;

    public DispatchFunction(int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.classId;
        UnitValue unit = UnitValue.INSTANCE;
        boolean matches = false;
        switch (i) {
            case 0:
                ((Cancellable) this.target).cancel();
                return unit;
            case 1: {
                KeyedEntry entry = (KeyedEntry) obj;
                if (entry.key == ((KeyedEntry) this.target).key) {
                    matches = true;
                }
                return Boolean.valueOf(matches);
            }
            case 2: {
                IdEntry entry = (IdEntry) obj;
                if (entry.id == ((IdEntry) this.target).id) {
                    matches = true;
                }
                return Boolean.valueOf(matches);
            }
            default: {
                // The matrix is read before the attached check, so an argument that is not a
                // MatrixValue fails the cast even when the node is detached.
                float[] matrix = ((MatrixValue) obj).values;
                LayoutNodeRef node = (LayoutNodeRef) this.target;
                if (node.isAttached()) {
                    TransformUtils.requireOwner(node).applyTransform(node, matrix);
                }
                return unit;
            }
        }
    }
}
