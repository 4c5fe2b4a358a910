/*
 * Holds an image's uri, label, size, flags and cached flag.
 */
package unnamed;

import android.net.Uri;

public final class ImageInfo {
   public int flags;
   public boolean cached;
   public String label;
   public Uri uri;

   public int width;

   public int height;
}
