package cz.dorvezo.softphone.quickdial;

import androidx.annotation.Nullable;

/**
 * A quick-dial record; its image is the file with this id and extension (no image without an id).
 */
public class QuickDialItem {

    @Nullable
    private final String mFileId;
    @Nullable
    private final String mFileExt;

    public QuickDialItem(@Nullable String fileId, @Nullable String fileExt) {
        mFileId = fileId;
        mFileExt = fileExt;
    }

    @Nullable
    public String getFileId() {
        return mFileId;
    }

    @Nullable
    public String getFileExt() {
        return mFileExt;
    }
}
