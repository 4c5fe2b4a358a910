/*
 * Loads the emoji manager, but only when it is already configured. The work runs inside a named
 * trace section, and the finally block closes that section even if load throws.
 */
package unnamed;

import android.os.Trace;

public final class EmojiInitRunnable implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        try {
            Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
            if (EmojiManager.isConfigured()) {
                EmojiManager instance = EmojiManager.getInstance();
                instance.load();
            }
        } finally {
            Trace.endSection();
        }
    }
}
