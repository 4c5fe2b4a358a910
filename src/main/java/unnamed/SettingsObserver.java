/*
 * Forwards every content change as UnitValue to ChangeSink, ignoring the self-change flag and the
 * uri. The handler given to super decides which thread runs onChange.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public final ChangeSink listener;

    public SettingsObserver(ChangeSink listener, Handler handler) {
        super(handler);
        this.listener = listener;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z, Uri uri) {
        this.listener.send(UnitValue.INSTANCE);
    }
}
