/*
 * Converts one float into another; ResizeSpec stores one as its converter.
 */
package unnamed;

public interface FloatMapper {
    float map(float value);
}
