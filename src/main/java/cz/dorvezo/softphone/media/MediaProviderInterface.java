package cz.dorvezo.softphone.media;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * What the media screens (camera result, crop, picker) report to their activity.
 */
public interface MediaProviderInterface {
    void onProvideMedia(GalleryItem[] items);

    void onCropRequested(String path);

    void onRetryProvider();

    void onDiscard();

    /**
     * The picker's outcome; onMediaPickerDismiss is its other outcome.
     */
    void onMediaPickerResult(GalleryItem[] items);

    void onMediaPickerDismiss();
}
