/*
 * An immutable item holding an absolute path, a type code and a MediaType. writeToParcel writes
 * them as a string, an int and the enum's name, and CREATOR reads them back in the same order.
 */
package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.util.MediaType;

import java.io.File;

/**
 * One media file handed back by MediaActivity (as an array extra of the result Intent).
 */
public class GalleryItem implements Parcelable {

    private final String mPath;
    private final int mType;
    private final MediaType mMediaType;

    private GalleryItem(String path, int type, MediaType mediaType) {
        mPath = path;
        mType = type;
        mMediaType = mediaType;
    }

    /**
     * @param type the caller's type code (1 photo, 2 video, 0 cropped image or other file)
     */
    public static GalleryItem createGalleryItem(File file, int type, MediaType mediaType) {
        // An absolute path keeps the item valid wherever it is read.
        return new GalleryItem(file.getAbsolutePath(), type, mediaType);
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeInt(mType);
        // The enum travels by its name, and valueOf restores it, so the read order in
        // createFromParcel must match this order.
        dest.writeString(mMediaType.name());
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in.readString(), in.readInt(), MediaType.valueOf(in.readString()));
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
