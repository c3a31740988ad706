package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** The app's FileProvider; the manifest registers it and names the folders it serves. */
public class SharedFileProvider extends FileProvider {
    public static PathStrategy pathStrategy(Context context, String authority) {
        return new PathStrategy(context, authority);
    }

    /** Turns files below the provider's folders into content URIs of one authority. */
    public static final class PathStrategy {
        private final Context context;
        private final String authority;

        PathStrategy(Context context, String authority) {
            this.context = context;
            this.authority = authority;
        }

        public Uri uriForFile(File file) {
            return FileProvider.getUriForFile(context, authority, file);
        }
    }
}
