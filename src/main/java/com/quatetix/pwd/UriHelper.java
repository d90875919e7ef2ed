package com.quatetix.pwd;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Finds the display name of a file that the app is handed as a URI.
 */
public class UriHelper {

    /**
     * A content:// URI gives its provider's OpenableColumns.DISPLAY_NAME and a file:// URI the
     * file's own name. Null when there is none.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getLastPathSegment();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        try (Cursor c = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            return col < 0 ? null : c.getString(col);
        }
    }
}
