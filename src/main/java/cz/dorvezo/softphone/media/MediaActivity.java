/*
 * Runs one media task chosen by EXTRA_MEDIA_SOURCE_TYPE: a document picker, a gallery picker, the
 * camera or cropping. onCreate first shows PermissionsFragment, which reads the permission groups
 * through requestPermissions and answers in onPermissionResult. After a grant, the stored
 * OnPermissionListener opens the picker or the fragment for that type. Picker, camera and crop
 * callbacks then move between fragments through requestFragment, or end the activity through
 * finishWithResult, which always returns a GalleryItem array under RESULT_EXTRA_GALLERY_ITEMS. The
 * static factories build the intents that carry these extras.
 */
package cz.dorvezo.softphone.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.camera.CameraXController;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.camera.CameraResultFragment;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.MediaType;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlActivity;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

public class MediaActivity extends SAFActivity implements CameraFragment.CameraFragmentInterface, PermissionsFragment.PermissionFragmentInterface,
        MediaProviderInterface, SystemUIControlActivity
{
    private static final Log LOG = new Log(MediaActivity.class);

    /**
     * Limits values typed with it to the four TYPE constants; source retention means only lint
     * checks it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {TYPE_DOCUMENT, TYPE_GALLERY, TYPE_CAMERA, TYPE_CROP})
    public @interface MediaSourceType
    {

    }

    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_GALLERY = 1;
    public static final int TYPE_CAMERA = 2;
    public static final int TYPE_CROP = 3;

    /**
     * Extra keys for the intents built by the static factories; onCreate and onMediaPickerResult
     * read the source type and the video, single-image and crop flags.
     */
    public static final String EXTRA_MEDIA_SOURCE_TYPE = "_media_source_type";
    public static final String EXTRA_TITLE = "_title";
    public static final String EXTRA_IMAGE_PATH = "_image_path";
    public static final String EXTRA_ENABLE_VIDEO = "_enable_video";
    public static final String EXTRA_SINGLE_IMAGE = "_single_image";
    public static final String EXTRA_CROP_AFTER = "_crop_after";
    public static final String EXTRA_RESULT_PATH = "_result_path";
    /**
     * Always holds a GalleryItem array, even when only one item is returned.
     */
    public static final String RESULT_EXTRA_GALLERY_ITEMS = "gallery_item_list";

    /**
     * Window flags that hideSystemBars adds and restoreSystemBars clears together.
     */
    private static final int WINDOW_HIDE_UI_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    private FrameLayout mContainer;

    @MediaSourceType
    private int mMediaType;

    /**
     * Stored by requestPermission and run by onPermissionResult only after a grant.
     */
    private OnPermissionListener mPermissionListener;

    /**
     * Set in requestPermission according to the source type; PermissionsFragment reads it back
     * through requestPermissions.
     */
    private int[] mPermissionGroups;

    /**
     * Records whether hideSystemBars was the last call, so onWindowFocusChanged can hide the bars
     * again.
     */
    private boolean uiHidden = false;

    private SystemUIController systemUIController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_activity);

        mContainer = findViewById(R.id.fragment_container);

        // -1 means no source type was supplied; the activity then cancels without asking for
        // permissions.
        mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_SOURCE_TYPE, -1);
        // When the caller gives no values, video is enabled and multiple selection is allowed.
        boolean enableVideo = getIntent().getBooleanExtra(EXTRA_ENABLE_VIDEO, true);
        boolean singleImage = getIntent().getBooleanExtra(EXTRA_SINGLE_IMAGE, false);

        if (mMediaType == -1) {
            cancelActivity();
            LOG.error("Media Type was not set to MediaActivity");
            return;
        }
        else {
            // Every source opens only after PermissionsFragment reports a grant; a denial cancels
            // in onPermissionResult.
            requestPermission((granted, grantResults) -> {
                switch (mMediaType) {
                    case TYPE_DOCUMENT:
                        // The document picker offers text, application and audio types, with
                        // multiple selection on.
                        Set<MediaType> types = new HashSet<>();
                        types.add(MediaType.TEXT);
                        types.add(MediaType.APPLICATION);
                        types.add(MediaType.AUDIO);

                        openMediaPicker(types, true);
                        break;
                    case TYPE_GALLERY:
                        Set<MediaType> mediaTypeSet = new HashSet<>();
                        mediaTypeSet.add(MediaType.IMAGE);
                        // The gallery always offers images and adds video unless
                        // EXTRA_ENABLE_VIDEO is false; EXTRA_SINGLE_IMAGE turns multiple selection
                        // off.
                        if(enableVideo) {
                            mediaTypeSet.add(MediaType.VIDEO);
                        }
                        openMediaPicker(mediaTypeSet, !singleImage);
                        break;
                    case TYPE_CAMERA:
                        requestFragment(CameraFragment.class, null);
                        break;
                    case TYPE_CROP:
                        requestFragment(CropFragment.class, null);
                        break;
                }
            });
        }

        // Hands out hiding and restoring of the system bars through getSystemUIController;
        // getRootView returns the fragment container.
        systemUIController = new SystemUIController() {
            @Override
            public void hideSystemBars() {
                getWindow().addFlags(WINDOW_HIDE_UI_FLAGS);
                getWindow().getDecorView().
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                uiHidden = true;
            }

            @Override
            public void restoreSystemBars() {
                getWindow().clearFlags(WINDOW_HIDE_UI_FLAGS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                uiHidden = false;
            }

            @Override
            public View getRootView() {
                return mContainer;
            }
        };
    }

    @Override
    protected void onStart() {
        try {
            // If starting fails with a SecurityException,
            // clear the back stack and recreate the activity
            super.onStart();
        } catch (SecurityException e) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            recreate();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the default handling pops a fragment, an empty container leaves nothing to show,
        // so the activity cancels.
        if (mContainer.getChildCount() == 0) {
            cancelActivity();
        }
    }

    /**
     * Keeps at most one instance per fragment class, tagged with the class name, and reuses an
     * instance found by that tag. Only newly created fragments that are not PermissionsFragment go
     * on the back stack, so back returns from, for example, CameraResultFragment to CameraFragment
     * but never to the permission screen. Arguments are applied only when non-empty.
     */
    private void requestFragment(final Class<? extends Fragment> fragmentClazz, Bundle arguments)
    {
        Fragment existingFragment = null;
        Fragment fragment;

        String tag = fragmentClazz.getName();

        existingFragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (existingFragment != null) {
            fragment = existingFragment;
        }
        else {
            try {
                // Needs an accessible no-argument constructor; if creation fails, the error is
                // logged and nothing is shown.
                fragment = fragmentClazz.newInstance();
            }
            catch (IllegalAccessException | java.lang.InstantiationException e) {
                LOG.error("wrong fragment requested");
                e.printStackTrace();
                return;
            }
        }

        if (arguments != null && !arguments.isEmpty()) {
            fragment.setArguments(arguments);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(mContainer.getId(), fragment, tag);

        if (existingFragment == null && !(fragment instanceof PermissionsFragment)) {
            transaction.addToBackStack(fragment.getTag());
        }

        transaction.commit();
    }

    /**
     * Removes the first fragment whose class matches exactly (subclasses do not match) and commits
     * at once; with removeFromStack set, it also pops the whole back stack.
     */
    private void removeFragment(final Class<? extends Fragment> fragmentClazz, boolean removeFromStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        for (Fragment fragment: getSupportFragmentManager().getFragments()) {
            if (fragment.getClass().equals(fragmentClazz)) {
                transaction.remove(fragment).commit();

                if (removeFromStack) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);                }

                break;
            }
        }
    }

    private void requestPermission(OnPermissionListener listener)
    {
        mPermissionListener = listener;

        // permission group ids understood by PermissionsFragment
        switch (mMediaType) {
            case TYPE_GALLERY:
                mPermissionGroups = new int[] {1};
                break;
            case TYPE_CAMERA:
                // The camera asks for two groups, group 2 first and then group 1, which is the
                // gallery's group.
                mPermissionGroups = new int[] {2, 1};
                break;
            case TYPE_DOCUMENT:
                mPermissionGroups = new int[] {0};
                break;
        }

        requestFragment(PermissionsFragment.class, null);
    }

    public void cancelActivity()
    {
        // Empties the back stack before finishing with RESULT_CANCELED and no data.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        finishWithResult(RESULT_CANCELED, null);
    }

    public void finishWithResult(GalleryItem item)
    {
        Intent intent = new Intent();
        // Wraps the single item in a one-element array so the caller always reads an array.
        GalleryItem[] items = new GalleryItem[1];
        items[0] = item;
        intent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, items);
        finishWithResult(RESULT_OK, intent);
    }

    public void finishWithResult(GalleryItem[] items) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, items);
        finishWithResult(RESULT_OK, intent);
    }

    private void finishWithResult(int resultCode, Intent intent) {
        this.setResult(resultCode, intent);
        finish();
    }

    public static Intent getCameraIntent(Context context, boolean enableVideo, boolean cropAfter) {
        Intent out = new Intent(context, MediaActivity.class);
        out.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_CAMERA);
        out.putExtra(EXTRA_ENABLE_VIDEO, enableVideo);
        out.putExtra(EXTRA_CROP_AFTER, cropAfter);
        return out;
    }

    public static Intent getCameraIntent(Context context, Uri resultPath, boolean enableVideo, boolean cropAfter) {
        Intent out = getCameraIntent(context, enableVideo, cropAfter);
        // Stored as the Uri's plain path string rather than as a Uri.
        out.putExtra(EXTRA_RESULT_PATH, resultPath.getPath());
        return out;
    }

    public static Intent getDocumentsIntent(Context context, String title) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_DOCUMENT);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean enableVideo, boolean cropAfter) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_GALLERY);
        intent.putExtra(EXTRA_ENABLE_VIDEO, enableVideo);
        intent.putExtra(EXTRA_SINGLE_IMAGE, singleImage);
        intent.putExtra(EXTRA_CROP_AFTER, cropAfter);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    public static Intent getCropIntent(Context context, Uri imagePath, Uri resultPath) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_CROP);
        // Passed as plain path strings, as getCameraIntent does.
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath.getPath());
        intent.putExtra(EXTRA_RESULT_PATH, resultPath.getPath());
        return intent;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again on every focus change while they are meant to stay hidden.
        if (uiHidden)
            systemUIController.hideSystemBars();
    }

    @Override
    public int[] requestPermissions() {
        return mPermissionGroups;
    }

    @Override
    public void onPermissionResult(boolean granted, int[] grantResults) {
        // The permission screen and the whole back stack are removed before the result is acted
        // on, so a granted source opens on an empty stack.
        removeFragment(PermissionsFragment.class, true);
        if (!granted) {
            cancelActivity();
            LOG.error("missing permissions in MediaActivity");
            return;
        }

        if (mPermissionListener != null) {
            mPermissionListener.onPermission(granted, grantResults);
        }
    }

    @Override
    public SystemUIController getSystemUIController() {
        return systemUIController;
    }

    @Override
    public void onImageCaptured(File result, MediaType mediaType) {
        Bundle args = new Bundle();
        // CameraResultFragment receives the capture's absolute path and the enum name of its media
        // type, and goes on the back stack above the camera.
        args.putString(CameraResultFragment.ARG_PATH, result.getAbsolutePath());
        args.putString(CameraResultFragment.ARG_MEDIA_TYPE, mediaType.name());
        requestFragment(CameraResultFragment.class, args);
    }

    @Override
    public void onMediaPickerResult(GalleryItem[] items) {
        // With the crop flag set, only items[0] goes to CropFragment; for example, picking three
        // images opens cropping for the first one only.
        boolean cropAfter = getIntent().getExtras().getBoolean(EXTRA_CROP_AFTER, false);

        if(cropAfter) {
            onCropRequested(items[0].getPath());
        } else {
            onProvideMedia(items);
        }
    }

    @Override
    public void onMediaPickerDismiss() {
        // Dismissing the picker without a selection cancels the whole activity.
        onDiscard();
    }

    @Override
    public void onProvideMedia(GalleryItem[] items)
    {
        // Requires at least one item: two or more finish with the whole array, and a single item
        // goes through the one-item overload, which returns the same array shape.
        if (items.length > 1) {
            finishWithResult(items);
        }
        else finishWithResult(items[0]);
    }

    @Override
    public void onCropRequested(String path)
    {
        Bundle arguments = new Bundle();
        arguments.putString(CropFragment.ARG_PATH, path);
        requestFragment(CropFragment.class, arguments);
    }

    @Override
    public void onRetryProvider()
    {
        // Acts as a back press: it pops the current fragment, for example from
        // CameraResultFragment back to CameraFragment, and cancels if nothing is left.
        onBackPressed();
    }

    @Override
    public void onDiscard()
    {
        cancelActivity();
    }

    @Override
    public int getFlashUiModeSetting() {
        return CameraXController.FLASH_UI_REGULAR;
    }

    @Override
    public int getCameraUseCase() {
        // The camera runs both preview and still image capture, with the two use cases combined by
        // bitwise OR.
        return CameraXController.USE_CASE_PREVIEW | CameraXController.USE_CASE_IMAGE_CAPTURE;
    }

    @Override
    public boolean shouldShowCapturingUi() {
        return true;
    }

    public interface OnPermissionListener {
        void onPermission(boolean granted, int[] grantResults);
    }

}
