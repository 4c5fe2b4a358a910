/* The module app's settings model: draws a menu row with an icon. */

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class mc0 {
    private mc0() {}

    /** Adds a row of icon, title and summary to host; a click runs onClick. The flags are unused. */
    public static void f(String title, String summary, w80 icon, n40 onClick, u50 host, int flags) {
        Context ctx = host.a.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        ImageView image = new ImageView(ctx);
        image.setImageDrawable(icon);
        int size = Math.round(24 * density);
        row.addView(image, new LinearLayout.LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextSize(16);
        TextView summaryView = new TextView(ctx);
        summaryView.setText(summary);
        summaryView.setTextSize(13);
        texts.addView(titleView);
        texts.addView(summaryView);
        row.addView(texts);
        row.setOnClickListener(v -> onClick.run());
        host.a.addView(row);
    }
}
