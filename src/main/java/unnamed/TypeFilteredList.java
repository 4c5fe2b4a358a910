/*
 * ElementList whose lookup and removal methods accept only one element type: PrimaryEntry when
 * kind is 0, and SecondaryEntry for any other kind. Arguments of the other type, and null, never
 * reach ElementList; they get false or -1 without calling the base method.
 */
package unnamed;

public final class TypeFilteredList extends ElementList {
    /**
     * Set once at construction; only 0 is special, and every other value means SecondaryEntry.
     */
    public final int kind;

    public TypeFilteredList(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean contains(Object obj) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                // instanceof is false for null, so a null argument gives false without any lookup.
                if (obj instanceof PrimaryEntry) {
                    return super.contains((PrimaryEntry) obj);
                }
                return false;
            default:
                if (obj instanceof SecondaryEntry) {
                    return super.contains((SecondaryEntry) obj);
                }
                return false;
        }
    }

    @Override
    public final int indexOf(Object obj) {
        int kind = this.kind;
        // Stays -1 when the type does not match, the same not-found value the List contract uses.
        int indexOf = -1;
        switch (kind) {
            case 0:
                if (obj instanceof PrimaryEntry) {
                    indexOf = super.indexOf((PrimaryEntry) obj);
                }
                return indexOf;
            default:
                if (obj instanceof SecondaryEntry) {
                    indexOf = super.indexOf((SecondaryEntry) obj);
                }
                return indexOf;
        }
    }

    @Override
    public final int lastIndexOf(Object obj) {
        int kind = this.kind;
        // As in indexOf, a mismatched type skips the base search and returns -1.
        int lastIndexOf = -1;
        switch (kind) {
            case 0:
                if (obj instanceof PrimaryEntry) {
                    lastIndexOf = super.lastIndexOf((PrimaryEntry) obj);
                }
                return lastIndexOf;
            default:
                if (obj instanceof SecondaryEntry) {
                    lastIndexOf = super.lastIndexOf((SecondaryEntry) obj);
                }
                return lastIndexOf;
        }
    }

    @Override
    public final boolean remove(Object obj) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                if (obj instanceof PrimaryEntry) {
                    // An object of the wrong type is reported as not removed and leaves the list
                    // unchanged.
                    return super.remove((PrimaryEntry) obj);
                }
                return false;
            default:
                if (obj instanceof SecondaryEntry) {
                    return super.remove((SecondaryEntry) obj);
                }
                return false;
        }
    }
}
