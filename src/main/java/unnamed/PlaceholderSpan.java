/*
 * A ReplacementSpan that draws nothing and reserves space measured in getSize. getSize marks the
 * span laid out, captures the paint's font metrics and checks them. When asked, it also copies the
 * metrics out, adjusted to fit the span's height. getWidth and getHeight throw until getSize has
 * run.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class PlaceholderSpan extends ReplacementSpan {
    public int height;
    public boolean laidOut;
    public Paint.FontMetricsInt fontMetrics;
    public int width;

    public final Paint.FontMetricsInt getFontMetrics() {
        Paint.FontMetricsInt fontMetricsInt = fontMetrics;
        if (fontMetricsInt != null) {
            return fontMetricsInt;
        }
        EqualityUtil.throwUninitializedProperty("fontMetrics");
        throw null;
    }

    public final int getHeight() {
        if (!laidOut) {
            Checks.throwIllegalState("PlaceholderSpan is not laid out yet.");
        }
        return height;
    }

    public final int getWidth() {
        if (!laidOut) {
            Checks.throwIllegalState("PlaceholderSpan is not laid out yet.");
        }
        return width;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence charSequence, int startIndex, int endIndex, float startX, int top, int y, int bottom, Paint paint) {
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence charSequence, int startIndex, int endIndex, Paint.FontMetricsInt fontMetricsInt) {
        // Set before getHeight and getWidth are called below, so their laid-out checks pass inside
        // this method.
        laidOut = true;
        paint.getTextSize();
        fontMetrics = paint.getFontMetricsInt();
        // Rejects metrics whose descent does not lie below the ascent, for example ascent -10 with
        // descent -12.
        if (getFontMetrics().descent <= getFontMetrics().ascent) {
            Checks.throwIllegalArgument("Invalid fontMetrics: line height can not be negative.");
        }
        // Both width and height come from ceil(0.0f), so both are 0 after each getSize call.
        width = (int) (float) Math.ceil(0.0f);
        height = (int) (float) Math.ceil(0.0f);
        // The caller passes null when it needs only the width; in that case the metrics are left
        // unset.
        if (fontMetricsInt != null) {
            fontMetricsInt.ascent = getFontMetrics().ascent;
            fontMetricsInt.descent = getFontMetrics().descent;
            fontMetricsInt.leading = getFontMetrics().leading;
            // Makes the ascent reach at least height above the baseline; with height 0, only a
            // positive ascent gets clamped, and it is clamped to 0.
            if (fontMetricsInt.ascent > -getHeight()) {
                fontMetricsInt.ascent = -getHeight();
            }
            // top and bottom are widened so they still cover the adjusted ascent and descent.
            fontMetricsInt.top = Math.min(getFontMetrics().top, fontMetricsInt.ascent);
            fontMetricsInt.bottom = Math.max(getFontMetrics().bottom, fontMetricsInt.descent);
        }
        return getWidth();
    }
}
