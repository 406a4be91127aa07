package cz.dorvezo.contact;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.io.File;

/**
 * An address-book contact over the engine's contact data; "photo" and "largePhoto" hold the
 * paths of its avatar files.
 */
public class Contact {

    private final Json.Dict mData;

    public Contact(@NonNull Json.Dict data) {
        mData = data;
    }

    @Nullable
    public File getPhotoPath() {
        return toFile(mData.getString("photo"));
    }

    @Nullable
    public File getLargePhotoPath() {
        return toFile(mData.getString("largePhoto"));
    }

    @Nullable
    private static File toFile(@Nullable String path) {
        // An absent, JSON-null or empty value all give null; whether the file exists is not
        // checked.
        return TextUtils.isEmpty(path) ? null : new File(path);
    }
}
