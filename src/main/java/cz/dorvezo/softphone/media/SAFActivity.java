/*
 * Lets a subclass open the system document picker for a set of media types and get the picked
 * documents back as files it can own. openMediaPicker starts the picker under a request code.
 * onActivityResult gathers the returned Uris and copies each one through copyToCache, which reads
 * the display name and MIME type through the content resolver. The subclass then receives the
 * copies through onMediaPickerResult, or gets onMediaPickerDismiss when nothing was copied. Both
 * callbacks must be implemented by the subclass.
 */
package cz.dorvezo.softphone.media;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Picks files through the system document picker (Storage Access Framework) and hands on copies
 * of them in the cache dir.
 */
public abstract class SAFActivity extends Activity {
    private static final Log LOG = new Log(SAFActivity.class);

    /**
     * onActivityResult matches this code, so results of the subclass's own requests pass through
     * untouched.
     */
    private static final int REQUEST_MEDIA_PICKER = 1;

    protected void openMediaPicker(Set<MediaType> mediaTypes, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mediaTypes.stream().map(MediaType::getMimeType).toArray(String[]::new))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        // The chooser title comes from the starting intent's MediaActivity.EXTRA_TITLE extra and
        // is null when that extra is absent.
        startActivityForResult(Intent.createChooser(intent, getIntent().getStringExtra(MediaActivity.EXTRA_TITLE)),
                REQUEST_MEDIA_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PICKER) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A cancel, or a result with no data, leaves the list empty, and this ends in
        // onMediaPickerDismiss.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several selections arrive as ClipData, while a single pick may come only through
            // getData().
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<GalleryItem> items = new ArrayList<>();
        // The index i gives each copy its own directory and fallback name, even when two copies
        // are made in the same millisecond.
        for (int i = 0; i < uris.size(); i++) {
            GalleryItem item = copyToCache(uris.get(i), i);
            if (item != null) {
                items.add(item);
            }
        }
        // A copy that fails is only logged and left out; the dismiss callback fires only when not
        // one document was copied.
        if (items.isEmpty()) {
            onMediaPickerDismiss();
        } else {
            onMediaPickerResult(items.toArray(new GalleryItem[0]));
        }
    }

    /**
     * Copies the picked document into its own cache sub-dir, keeping the last part of its display name.
     */
    private GalleryItem copyToCache(Uri uri, int index) {
        // A new directory for each document keeps two picks with the same display name from
        // overwriting each other.
        File dir = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index);
        String name = getDisplayName(uri);
        // Only the name's last part, so that a name holding "/" stays inside dir.
        name = name != null ? new File(name).getName() : "";
        File target = new File(dir, !name.isEmpty() ? name : "file_" + index);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // The directory is created only after the input stream has opened, so a Uri that
            // cannot be opened leaves no empty directory behind.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            LOG.error("copyToCache: cannot copy " + uri + ": " + e);
            return null;
        }
        // For example, "image/png" gives IMAGE and type 1, and "text/plain" gives TEXT and type 0.
        MediaType mediaType = getMediaType(getContentResolver().getType(uri));
        // Same type codes as the camera results: 1 photo, 2 video, 0 anything else.
        int type = mediaType == MediaType.VIDEO ? 2 : mediaType == MediaType.IMAGE ? 1 : 0;
        return GalleryItem.createGalleryItem(target, type, mediaType);
    }

    @Nullable
    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        }
    }

    /**
     * Walks the values in declaration order and returns the first whose pattern, without its "*",
     * prefixes the type; for example, "video/mp4" gives VIDEO, while null or "model/x" gives
     * UNKNOWN.
     */
    private static MediaType getMediaType(@Nullable String mimeType) {
        if (mimeType != null) {
            for (MediaType mediaType : MediaType.values()) {
                // getMimeType() is a wildcard such as "image/*"; UNKNOWN's "*/*" leaves "/", which
                // starts no MIME type.
                if (mimeType.startsWith(mediaType.getMimeType().replace("*", ""))) {
                    return mediaType;
                }
            }
        }
        return MediaType.UNKNOWN;
    }

    /**
     * Always gets at least one item, each a copy in the cache dir.
     */
    public abstract void onMediaPickerResult(GalleryItem[] items);

    /**
     * Called on a cancel, on an empty result, or when every copy failed.
     */
    public abstract void onMediaPickerDismiss();
}
