/*
 * Decodes an image Uri into a Bitmap. A file Uri is decoded straight from its path, and any other
 * Uri from the content resolver's stream.
 */
package cz.dorvezo.softphone.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {
    private static final Log LOG = new Log(MediaUtils.class);

    /**
     * Decodes the image at a file or content Uri; null when it cannot be read.
     */
    public static Bitmap getBitmap(Uri uri) {
        // A file Uri is read from its path without going through the content resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
        try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
            // decodeStream also returns null for data that is not an image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LOG.error("getBitmap: cannot read " + uri + ": " + e);
            return null;
        }
    }
}
