package cz.dorvezo.util;

/**
 * Kind of a media file, with the MIME type pattern a picker uses for it.
 */
public enum MediaType {
    UNKNOWN("*/*"),
    IMAGE("image/*"),
    VIDEO("video/*"),
    TEXT("text/*"),
    APPLICATION("application/*"),
    AUDIO("audio/*");

    private final String mMimeType;

    MediaType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
