/*
 * A text span that sets the paint's fill or stroke settings from its DrawStyle each time the text
 * is drawn.
 */
package unnamed;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class StyleSpan extends CharacterStyle implements UpdateAppearance {
    public DrawStyle style;

    public final void updateDrawState(TextPaint drawState) {
        DrawStyle currentStyle = this.style;
        // A null paint leaves the method before the style is looked at.
        if (drawState == null) return;

        // The default fill style selects FILL. Only StrokeStyle is handled besides it, and any
        // other style goes to noWhenBranchMatched without touching the paint.
        if (!Digest.areEqual(currentStyle, FillStyle.DEFAULT)) {
            if (!(currentStyle instanceof StrokeStyle)) {
                Failures.noWhenBranchMatched();
                return;
            }

            drawState.setStyle(Paint.Style.STROKE);

            StrokeStyle strokeStyle = (StrokeStyle) currentStyle;
            drawState.setStrokeWidth(strokeStyle.width);
            drawState.setStrokeMiter(strokeStyle.miter);

            Paint.Join join;
            // Join codes 0, 1 and 2 map to MITER, ROUND and BEVEL. Any other code falls back to
            // MITER.
            int joinVal = strokeStyle.join;
            if (joinVal == 0) join = Paint.Join.MITER;
            else if (joinVal == 1) join = Paint.Join.ROUND;
            else join = (joinVal == 2) ? Paint.Join.BEVEL : Paint.Join.MITER;
            drawState.setStrokeJoin(join);

            Paint.Cap cap;
            // Cap codes 0, 1 and 2 map to BUTT, ROUND and SQUARE. Any other code falls back to
            // BUTT.
            int capVal = strokeStyle.cap;
            if (capVal == 0) cap = Paint.Cap.BUTT;
            else if (capVal == 1) cap = Paint.Cap.ROUND;
            else if (capVal == 2) cap = Paint.Cap.SQUARE;
            else cap = Paint.Cap.BUTT;
            drawState.setStrokeCap(cap);

            // Any path effect left on the shared paint from earlier drawing is cleared.
            drawState.setPathEffect(null);
        } else {
            drawState.setStyle(Paint.Style.FILL);
        }
    }
}
