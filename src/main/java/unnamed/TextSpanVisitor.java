/*
 * Callback that receives text ranges with glyph metadata, returns a boolean for each range, and
 * exposes a result through getValue.
 */
package unnamed;

public interface TextSpanVisitor {
    Object getValue();

    boolean handleRange(CharSequence text, int start, int end, GlyphMetadata metadata);
}
