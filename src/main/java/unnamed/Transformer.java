/*
 * Turns an input into a result within the given transform scope.
 */
package unnamed;

public interface Transformer {
   Object transform(Object input, TransformScope scope);
}
