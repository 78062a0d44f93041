// Stand-in for the Share2 library's (gdut.bsx.share2) FileUtil that turns a file into a shareable Uri.
package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {
    private static final String AUTHORITY = "com.norlenia.ubackup.fileprovider";

    /** A content:// Uri of the app's FileProvider, which other apps may read once granted. */
    public static Uri getFileUri(Context context, String contentType, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
