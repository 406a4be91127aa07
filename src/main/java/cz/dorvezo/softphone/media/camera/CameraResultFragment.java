package cz.dorvezo.softphone.media.camera;

import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.media.TargetPathUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;
import cz.dorvezo.util.FileUtil;
import cz.dorvezo.util.MediaType;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;

public class CameraResultFragment extends Fragment implements MediaProvider, SystemUIControlFragment {
    public static final Log LOG = new Log(CameraResultFragment.class);
    public static final String ARG_PATH = "mediaPath";
    public static final String ARG_MEDIA_TYPE = "mediaType";

    private ImageView mPlayButton;
    private String mFilePath;
    private Uri mMediaUri;
    private View mVideoViewContainer;
    private MediaController mMediaController;
    private CropableImageView mImageView;
    private VideoView mVideoView;
    private MediaType mMediaType;
    private Uri mTargetUri = null;
    private boolean mToBeCropped;

    private View mBottomControlsView;

    /**
     * Called when the fragment's views are first created.
     *
     * @param inflater           The LayoutInflater to use for inflating the layout.
     * @param container          The parent container for the fragment's view hierarchy.
     * @param savedInstanceState Bundle containing saved state information.
     * @return The view for the fragment.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Arguments are parsed first because the media URI, the accept label and the choice of
        // image or video view all depend on mFilePath and mMediaType.
        handleArguments();

        getSystemUIControlProvider().getSystemUIController().hideSystemBars();


        // The captured file is displayed through a file URI; the copy at mTargetUri is made only
        // when the user accepts.
        mMediaUri = Uri.fromFile(new File(mFilePath));

        View root = inflater.inflate(R.layout.fragment_camera_result, container, false);

        mPlayButton = root.findViewById(R.id.play_view);
        mVideoView = root.findViewById(R.id.video_view);
        mImageView = root.findViewById(R.id.image_view);
        mVideoViewContainer = root.findViewById(R.id.video_container);
        mBottomControlsView = root.findViewById(R.id.capture_result_bottom_controls);

        mImageView.setMaxZoom(5f);
        mImageView.setMinZoom(1f);

        mPlayButton.setOnClickListener((v) -> onPlayClicked());

        updateMediaView();

        mBottomControlsView.setVisibility(View.VISIBLE);

        root.findViewById(R.id.retake).setOnClickListener((v) -> retake());
        root.findViewById(R.id.discard).setOnClickListener((v) -> discard());
        TextView acceptView = root.findViewById(R.id.accept);
        acceptView.setOnClickListener((v) -> accept());
        acceptView.setText(getString(mMediaType == MediaType.VIDEO ? R.string.lbl_use_video : R.string.lbl_use_photo));

        initBottomControls();

        return root;
    }

    /**
     * Initializes the bottom controls of the capture result view.
     */
    private void initBottomControls() {
        // Bottom padding follows the system bar insets so the buttons stay above the navigation
        // bar while the bars are hidden; observing with the view lifecycle owner ends the updates
        // when the view is destroyed.
        getSystemUIControlProvider().getSystemUIController().getSystemBarsInsets().observe(getViewLifecycleOwner(),
                insets -> mBottomControlsView.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom()));
    }

    /**
     * Parses the fragment arguments and assigns the file path and media type.
     *
     * @throws IllegalArgumentException if the file path or media type are invalid.
     */
    private void handleArguments() {
        // mFilePath is assigned inside the condition, so a missing bundle and a missing path both
        // end up in the same exception.
        if (getArguments() == null
                || (mFilePath = getArguments().getString(ARG_PATH)) == null) {
            throw new IllegalArgumentException("Invalid use of CameraResultFragment. ARG_PATH and " +
                    "ARG_MEDIA_TYPE arguments needed!");
        }
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when ARG_MEDIA_TYPE is absent, so the media type is required just like the path.
        mMediaType = MediaType.valueOf(getArguments().getString(ARG_MEDIA_TYPE));
        // The destination comes from the hosting activity's intent, not from the fragment
        // arguments; without "_result_path" the default camera target for this media type is used.
        String initialPath = requireActivity().getIntent().getStringExtra(
                MediaActivity.EXTRA_RESULT_PATH);
        mTargetUri = Uri.fromFile((initialPath == null) ?
                TargetPathUtil.getDefaultCameraTargetFile(mMediaType) : TargetPathUtil.getTargetFileFromPath(
                        initialPath, mMediaType));

        // Only images can be cropped, so a "_crop_after" flag sent with a video is ignored.
        if (mMediaType == MediaType.IMAGE) {
            mToBeCropped = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_CROP_AFTER, false);
        } else {
            mToBeCropped = false;
        }
    }

    /**
     * Updates the media view by displaying either a video or an image based on the captured media.
     * @throws IllegalArgumentException if the media type is not supported.
     */
    private void updateMediaView() {
        if (mMediaType == MediaType.VIDEO) {
            showVideoControls();
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(mMediaUri);

            mVideoView.requestFocus();
            mMediaController.setVisibility(View.VISIBLE);

            mVideoView.setOnPreparedListener(this::onPrepared);
        } else if (mMediaType == MediaType.IMAGE) {
            // An image result can replace a video shown earlier in the same view, so any running
            // playback is stopped before the video container is hidden.
            stopPlayer();
            mImageView.setVisibility(View.VISIBLE);
            mVideoViewContainer.setVisibility(View.GONE);
            mImageView.setImageBitmap(MediaUtils.getBitmap(mMediaUri));
        } else {
            // Both accept() and the accept label handle only VIDEO and IMAGE, so any other type is
            // rejected here.
            throw new IllegalArgumentException("Can not display media of type: " + mMediaType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlayer();
        // This restores the system bars hidden in onCreateView, so it runs even if the video was
        // never played.
        getSystemUIControlProvider().getSystemUIController().restoreSystemBars();
    }

    /**
     * Stops the playback of the video view if it is playing.
     */
    private void stopPlayer() {
        if (mVideoView != null) {
            // stopPlayback is called only while playback is active, so a video that was never
            // started, or an image result, leaves the player as it is.
            if (mVideoView.isPlaying()){
                mVideoView.stopPlayback();
            }
        }
    }

    /**
     * Callback method called when the video is prepared for playback.
     *
     * @param mp The MediaPlayer object for the video being prepared.
     */
    private void onPrepared(MediaPlayer mp) {
        // Seeking to 0 after preparation shows the first frame behind the play button instead of a
        // blank view.
        mVideoView.seekTo(0);
        mp.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
    }

    /**
     * Callback method called when the video size changes.
     *
     * @param mediaPlayer    The MediaPlayer object whose video size has changed.
     * @param width          The new width of the video.
     * @param height         The new height of the video.
     */
    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Attaching and anchoring the controller again when the video size changes keeps it
        // positioned against the resized VideoView.
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    /**
     * Called when the play button is clicked.
     * Starts the video playback.
     */
    private void onPlayClicked() {
        mPlayButton.setVisibility(View.GONE);
        mVideoView.start();
    }

    /**
     * Shows the video controls.
     */
    private void showVideoControls() {
        mImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
        mVideoViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Discards the media capture.
     */
    private void discard() {
        getInterface().onDiscard();
    }

    /**
     * Initiates a retake of the media capture.
     */
    private void retake() {
        getInterface().onRetryProvider();
    }

    /**
     * Accepts the media capture and performs necessary actions based on the captured media type.
     * If cropping is required, it initiates the cropping process.
     * Otherwise, it moves the captured media to the target location and sends it to the caller.
     */
    private void accept() {
        // When cropping, the original capture path goes to the crop step and nothing is copied
        // here; the crop flow writes its own target.
        if (mToBeCropped) {
            getInterface().onCropRequested(mFilePath);
        } else {
            // The copy has to finish before the scan and before the gallery item is built, because
            // both read the target file, not the capture.
            moveResultToTarget();
            // The type code is 2 for video and 1 for photo; CropFragment passes 0 for its cropped
            // images.
            int type = (mMediaType == MediaType.VIDEO) ? 2 : 1;
            File targetFile = new File(mTargetUri.getPath());
            MediaScannerConnection.scanFile(getContext(), new String[]{mTargetUri.getPath()},
                    null, null); // Add media to gallery
            GalleryItem galleryItem = GalleryItem.createGalleryItem(targetFile, type, mMediaType);
            getInterface().onProvideMedia(new GalleryItem[]{galleryItem});
        }
    }

    /**
     * Moves the captured media to the target location.
     */
    private void moveResultToTarget() {
        File targetFile = new File(mTargetUri.getPath());
        // The capture is copied, not moved, so the file at mFilePath stays where it is.
        FileUtil.copy(new File(mFilePath), targetFile);
    }
}
