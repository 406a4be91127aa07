/*
 * File helpers that report success as a boolean and log any IOException instead of throwing it.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;

import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    private static final Log LOG = new Log(FileUtil.class);

    private FileUtil() {
    }

    /** Copies source to target, replacing target; false (logged) if it failed. */
    public static boolean copy(File source, File target) {
        // Opening the FileOutputStream empties any existing target; try-with-resources closes both
        // streams in reverse order.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LOG.error("Cannot copy " + source + " to " + target + ": " + e.getMessage());
            return false;
        }
    }

    /** Writes the bitmap as JPEG; false if the file could not be written. */
    public static boolean savePhoto(Bitmap bitmap, File target) {
        try (OutputStream out = new FileOutputStream(target)) {
            // Writes JPEG at quality 90; the method returns compress's own result, so it is also
            // false when encoding fails without an exception.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LOG.error("Cannot save photo to " + target + ": " + e.getMessage());
            return false;
        }
    }
}
