/*
 * Shows an image in a crop view, lets the user rotate, reset and confirm a crop, then saves the
 * cropped bitmap and hands it to the caller through the MediaProvider interface. onCreateView
 * resolves the source and target file URIs and wires the buttons. onViewCreated then starts an
 * asynchronous Glide load whose bitmap reaches doneLoadBitmap, which initializes the crop view and
 * enables accept. A failed load, an empty bitmap, a null crop result or a failed save each end in
 * onDiscard. System bars are hidden when the view is created and restored in onDestroy.
 */
package cz.dorvezo.softphone.media.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.media.TargetPathUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.FileUtil;
import cz.dorvezo.util.MediaType;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;

public class CropFragment extends Fragment implements MediaProvider, SystemUIControlFragment {

    public static final String ARG_PATH = "imagePath";
    private static final Log LOG = new Log(CropFragment.class);

    /**
     * File URI of the image to crop, taken from the fragment arguments or, when there are none,
     * from the activity intent.
     */
    private Uri mSourceImageUri = null;
    /**
     * File URI the cropped bitmap is written to by accept.
     */
    private Uri mTargetImageUri = null;
    private CropImageView mCropImageView = null;
    /**
     * Set to true only when the source path came from the activity intent because the fragment had
     * no arguments.
     */
    private boolean mShortFlow = false;
    private ImageLoader mImageLoader;
    private View mLoadingView;
    private View mAcceptView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Paired with restoreSystemBars in onDestroy.
        getSystemUIControlProvider().getSystemUIController().hideSystemBars();

        // Resolving the source first means a missing ARG_PATH throws before any layout is
        // inflated.
        mSourceImageUri = getSourcePathFromArgument();
        mTargetImageUri = getTargetPathFromArgument();
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        mCropImageView = view.findViewById(R.id.cropView);
        mLoadingView = view.findViewById(R.id.loading);
        mAcceptView = view.findViewById(R.id.crop_image_ok);

        view.findViewById(R.id.crop_reset).setOnClickListener((v) -> mCropImageView.reset());
        // Left and right rotation step by 90 degrees in opposite directions.
        view.findViewById(R.id.crop_rotate_left).setOnClickListener((v) -> mCropImageView.rotate(-90));
        view.findViewById(R.id.crop_rotate_right).setOnClickListener((v) -> mCropImageView.rotate(90));
        view.findViewById(R.id.crop_image_ok).setOnClickListener((v) -> accept());
        view.findViewById(R.id.crop_image_cancel).setOnClickListener((v) -> cancel());

        LinearLayout cropControls = view.findViewById(R.id.crop_layout);

        // Observed with the view lifecycle owner so updates stop when the view is destroyed; the
        // bottom inset becomes padding that keeps the crop controls above the system navigation
        // bar.
        getSystemUIControlProvider().getSystemUIController().getSystemBarsInsets().observe(getViewLifecycleOwner(),
                insets -> cropControls.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom()));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Glide.with(this) ties the image requests to this fragment's lifecycle.
        mImageLoader = new ImageLoader(Glide.with(this));
        // The load starts here rather than in onCreateView because startLoadBitmap and its
        // callbacks use mLoadingView and mAcceptView, which now exist.
        startLoadBitmap(mSourceImageUri);
    }

    /**
     * An EXTRA_RESULT_PATH in the activity intent selects the target file; without it the default
     * camera target for images is used.
     */
    private Uri getTargetPathFromArgument() {
        Intent intent = requireActivity().getIntent();
        String initialPath = intent.getStringExtra(MediaActivity.EXTRA_RESULT_PATH);
        return (initialPath != null) ? Uri.fromFile(TargetPathUtil.getTargetFileFromPath(initialPath,
                MediaType.IMAGE)) : Uri.fromFile(TargetPathUtil.getDefaultCameraTargetFile(MediaType.IMAGE));
    }

    /**
     * Arguments take precedence: with arguments, ARG_PATH is required and its absence throws;
     * without arguments, EXTRA_IMAGE_PATH is read from the activity intent and a missing value is
     * logged as a failure.
     */
    private Uri getSourcePathFromArgument() {
        String imagePath;
        if (getArguments() == null) {
            Intent intent = requireActivity().getIntent();
            imagePath = intent.getStringExtra(MediaActivity.EXTRA_IMAGE_PATH);
            if (imagePath == null) {
                LOG.fail("Invalid usage of CropFragment. Image path argument needed!");
            }
            mShortFlow = true;
        } else {
            imagePath = getArguments().getString(ARG_PATH);
            if (imagePath == null) {
                throw new IllegalArgumentException("Invalid use of CropFragment. ARG_PATH argument needed!");
            }
        }
        return Uri.fromFile(new File(imagePath));
    }

    /**
     * Saves the cropped bitmap to the target location and provides it to the caller.
     */
    private void accept() {
        // A null result from the crop view is treated like a user cancel.
        Bitmap bitmap = mCropImageView.getResult();
        if (bitmap == null) {
            cancel();

            return;
        }

        File targetFile = new File(mTargetImageUri.getPath());
        LOG.info("accept: Saving cropped bitmap to: " + targetFile.getAbsolutePath());
        // When savePhoto reports failure, the user sees the load-error toast and the result is
        // discarded instead of being provided.
        if(!FileUtil.savePhoto(bitmap, targetFile)) {
            AndroidUtil.toast(false, R.string.cannot_load_image);
            cancel();
            return;
        }

        GalleryItem galleryItem = GalleryItem.createGalleryItem(targetFile, 0, MediaType.IMAGE);
        // The saved file is handed to the caller as a single-item array.
        getInterface().onProvideMedia(new GalleryItem[]{galleryItem});
    }

    /**
     * Discards the crop.
     */
    private void cancel() {
        // The single exit for both a user cancel and every failure path in this fragment.
        getInterface().onDiscard();
    }

    /**
     * Done loading bitmap.
     *
     * @param bitmap   the bitmap to load
     * @param bitmapRect    the rectangle of the bitmap
     * @param degreesRotated the requested rotation of the bitmap
     */
    private void doneLoadBitmap(Bitmap bitmap,
                                RectF bitmapRect,
                                int degreesRotated) {
        // bitmap can be null
        mLoadingView.setVisibility(View.GONE);
        // A bitmap with zero width or height is rejected the same way as a missing one, so the
        // crop view only ever receives a usable image.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            AndroidUtil.toast(false, R.string.cannot_load_image);
            cancel();
            return;
        }

        // Enabling accept only after initialize prevents getResult from being called on an
        // uninitialized crop view.
        mCropImageView.initialize(bitmap, degreesRotated);
        mAcceptView.setEnabled(true);
    }

    /**
     * Start loading the bitmap from the given URI.
     *
     * @param sourceUri origin uri.
     */
    private void startLoadBitmap(Uri sourceUri) {
        if (sourceUri == null) {
            AndroidUtil.toast(false, R.string.cannot_load_image);
            cancel();
            return;
        }
        // Accept stays disabled and the loading view visible until doneLoadBitmap or a failure
        // callback runs.
        mAcceptView.setEnabled(false);
        mLoadingView.setVisibility(View.VISIBLE);
        // The screen height is used as a single square size limit for the decoded bitmap, so
        // either orientation fits the display. For example, with a 2400 px tall screen the bitmap
        // is scaled to fit inside 2400×2400, keeping its aspect ratio.
        int maxSize = AndroidUtil.getScreenHeight();
        Rect originalBounds = new Rect();
        // fitCenter scales the image inside the override bounds while keeping its aspect ratio,
        // and DiskCacheStrategy.NONE keeps Glide from reading or writing a disk-cached copy of it.
        mImageLoader.asBitmap()
                .load(sourceUri)
                .override(maxSize)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // originalBounds is never filled, so an empty rectangle is passed along
                        // with a rotation of 0.
                        doneLoadBitmap(bitmap, new RectF(originalBounds), 0);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // After the default handling, the error toast is shown and the crop is
                        // discarded, so the user is never left on a loading screen.
                        super.onLoadFailed(errorDrawable);
                        AndroidUtil.toast(false, R.string.cannot_load_image);
                        cancel();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Intentionally not handled
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the hideSystemBars call made in onCreateView.
        getSystemUIControlProvider().getSystemUIController().restoreSystemBars();
    }
}
