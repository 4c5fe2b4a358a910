/*
 * Combines seven arguments, including a Composer, into one result.
 */
package unnamed;

public interface Combiner extends BaseCombiner {
    Object combine(Object arg1, Boolean arg2, Object arg3, Object arg4, Object arg5, Composer arg6, Integer arg7);
}
