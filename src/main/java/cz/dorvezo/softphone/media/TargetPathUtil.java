package cz.dorvezo.softphone.media;

import android.content.Context;
import android.os.Environment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.util.MediaType;

import java.io.File;

/**
 * Where camera and crop results are written.
 */
public class TargetPathUtil {

    /**
     * A new file in the app's pictures dir (external if mounted, else internal files dir).
     */
    public static File getDefaultCameraTargetFile(MediaType mediaType) {
        Context context = AndroidUtil.getApplicationContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        long time = System.currentTimeMillis();
        return new File(dir, mediaType == MediaType.VIDEO ? "VID_" + time + ".mp4" : "IMG_" + time + ".jpg");
    }

    /**
     * The file at the path the caller asked for; its name is kept as given, whatever the media type.
     */
    public static File getTargetFileFromPath(String path, MediaType mediaType) {
        return new File(path);
    }
}
