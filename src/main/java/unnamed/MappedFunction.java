/*
 * Maps a PackedSize to an OffsetValue. The high 32 bits of packed are given to mapper as an int,
 * and the int value of the result is shifted into the high 32 bits, leaving the low bits zero. For
 * example, a high half of 5 mapped to 7 gives 7L << 32. Both switch branches compute the same
 * thing.
 */
package unnamed;

public final class MappedFunction extends ArityLambda implements ComposeFunction {
    public final int kind;
    public final ComposeFunction mapper;

    public MappedFunction(ComposeFunction mapper, int kind) {
        super(1);
        this.kind = kind;
        this.mapper = mapper;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        ComposeFunction composeFunction = this.mapper;
        switch (kind) {
            case 0:
                // The long cast applies before the shift, so the shift is done in 64 bits rather
                // than wrapping as an int.
                return OffsetValue.of((long) ((Number) composeFunction.invoke((int) (((PackedSize) obj).packed >> 32))).intValue() << 32);
            default:
                return OffsetValue.of((long) ((Number) composeFunction.invoke((int) (((PackedSize) obj).packed >> 32))).intValue() << 32);
        }
    }
}
