package cz.dorvezo.camera;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.MediaType;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

/**
 * CameraFragment acts as an UI Controller of camera related buttons and is responsible for
 * interface between the UI and CameraXController
 * This base class should take care of all the necessary UI.
 */
public class CameraFragment extends Fragment implements CameraXController.OnImageSavedCallback, SystemUIControlFragment {
    private static final Log LOG = new Log(CameraFragment.class);

    static final String FACING_FRONT = "facingFront";

    private static final long ANIMATION_FLASH_FAST_MILLIS = 50;
    private static final long ANIMATION_FLASH_SLOW_MILLIS = 100;

    /**
     * UI refs
     */
    private PreviewView mPreviewView;
    private ImageView mCaptureButton;
    private ImageView mCloseButton;
    private ImageSwitcher mFlashModeButton;
    private ImageView mSwitchFacingButton;
    private ImageView mSwitchToVideoButton;

    /**
     * Special drawables which display inside UI
     */
    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;
    private HashMap<Integer, Drawable> mCameraSwitchDrawables;

    private boolean mFlashAvailable = true;
    private CameraXController mCameraController;
    private DeviceOrientationCatcher mDeviceOrientationCatcher;
    private final int SENSORS_FREQUENCY = SensorManager.SENSOR_DELAY_NORMAL;

    private LinearLayout mCameraUIContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Hide status and navigation bars for getting a full screen viewfinder experience
        getSystemUIControlProvider().getSystemUIController().hideSystemBars();

        View rootView = inflater.inflate(
                R.layout.fragment_camera, container, false);
        mPreviewView = rootView.findViewById(R.id.camera_preview);

        initButtons(rootView);
        // Buttons stay hidden until the camera reports ready; restoreButtonState shows them. This
        // must run after initButtons, which assigns every field it touches.
        hideButtons();
        // Must follow initButtons because it sets drawables on mCaptureButton.
        initDrawables(rootView);

        initBottomControls(rootView);

        return rootView;
    }

    private void initBottomControls(@NonNull View rootView) {
        mCameraUIContainer = rootView.findViewById(R.id.camera_ui_container);
        // Bottom padding follows the navigation bar inset so the controls stay above it while the
        // bars are hidden; tied to the view lifecycle to stop after onDestroyView.
        getSystemUIControlProvider().getSystemUIController()
                .getSystemBarsInsets()
                .observe(getViewLifecycleOwner(),
                        insets -> mCameraUIContainer.setPadding(
                                0, 0, 0, insets.getSystemWindowInsetBottom()));
    }

    /**
     * This method can be used to set an imagerAnalyzeCallback
     * See {@link CameraXController.ImageAnalyzeCallback} for more info
     *
     * @param imageAnalyzeCallback callback for analyzing image while it's being previewed
     */
    public void setOnImageAnalyzeCallback(@NonNull CameraXController.ImageAnalyzeCallback imageAnalyzeCallback) {
        // Calls made before startCamera are silently ignored, since no controller exists to hold
        // the callback.
        if (mCameraController != null) {
            mCameraController.setImageAnalysisCallback(imageAnalyzeCallback);
        }
    }

    /**
     * This method can be used to remove previously registered {@link CameraXController.ImageAnalyzeCallback}
     */
    public void clearOnImageAnalyzeCallback() {
        if (mCameraController != null) {
            mCameraController.clearOnImageAnalysisCallback();
        }
    }


    /**
     * Starts camera and binds preview, image capture and analyzing usecases. Usecase binded to preview
     * depends on the getCameraUseCase() returned value.
     *
     * @param onCameraStartedCallback callback which catches camera success/failure
     */
    protected void startCamera(@NonNull CameraXController.OnCameraStartedCallback onCameraStartedCallback) {
        if (isCameraStarted())
            return;
        // Set before the controller is built so a re-entrant attemptCameraStart, such as the
        // posted one from onResume, sees the start as already done.
        mCameraStartAttempted = true;
        mCameraController = new CameraXController(this,
                onCameraStartedCallback,
                mPreviewView,
                getFragmentInterface()
                        .getCameraUseCase(), getFragmentInterface()
                .getFlashUiModeSetting());
        mCameraController.registerOnImageSavedCallback(this);
    }

    private void checkCameraStarted() {
        if (!isCameraStarted())
            LOG.fail("Camera not started. Did you forget to call startCamera?");
    }

    /**
     * @return true if startCamera was called, but regardless if the camera start was successful
     */
    protected boolean isCameraStarted() {
        // Also true after a start attempt whose controller was cleared, so a failed or in-flight
        // start is never retried until onDestroyView resets both fields.
        return mCameraController != null || mCameraStartAttempted;
    }

    private void showCameraMissingAndFinish() {
        // A failed start leaves mCameraStartAttempted true, so no retry happens before the
        // activity finishes.
        AndroidUtil.toast(true, R.string.login_scan_camera_missing);
        requireActivity().finish();
    }

    private boolean mCameraStartAttempted;

    private void initDrawables(View rootView) {
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();

        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));

        StateListDrawable captureDrawable = new StateListDrawable();
        captureDrawable.addState(new int[]{android.R.attr.state_pressed}, mPressedDrawable);
        captureDrawable.addState(new int[]{}, mNormalDrawable);
        mCaptureButton.setImageDrawable(captureDrawable);
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
        mCameraSwitchDrawables = new HashMap<>();
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_FRONT, AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp));
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_BACK, AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp));
    }


    private void initButtons(View rootView) {
        mCaptureButton = rootView.findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(view -> onCaptureClick(view));
        mCloseButton = rootView.findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(v -> requireActivity().finish());
        initFlashButton(rootView);
        mSwitchFacingButton = rootView.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(view -> onFacingSwitchButtonClicked(view));

        mSwitchToVideoButton = rootView.findViewById(R.id.btn_video);
        mSwitchToVideoButton.setOnClickListener(this::switchToVideoButtonClicked);
    }

    private void initFlashButton(View rootView) {
        mFlashModeButton = rootView.findViewById(R.id.btn_flash);
        final int flashSetting = getFragmentInterface().getFlashUiModeSetting();
        // Flash UI disabled
        if (flashSetting == CameraXController.FLASH_UI_NONE) {
            return;
        }

        mFlashModeButton.setOnClickListener(view -> onFlashModeButtonClicked(view));
        mFlashModeButton.setFactory(() -> getFlashImageView());
        mFlashModeButton.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in));
        mFlashModeButton.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out));

        // Torch mode
        if (flashSetting == CameraXController.FLASH_UI_TORCH) {
            flashModeChanged(ImageCapture.FLASH_MODE_OFF);
        }
    }

    private void hideButtons() {
        mCaptureButton.setVisibility(View.GONE);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
        mSwitchToVideoButton.setVisibility(View.GONE);
    }

    private void restoreButtonState() {
        if (getFragmentInterface().shouldShowCapturingUi()) {
            // Display capture button
            mCaptureButton.setVisibility(View.VISIBLE);

            // If user has front and back cameras, display switch camera button
            if (CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_FRONT) &&
                    CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
                mSwitchFacingButton.setVisibility(View.VISIBLE);
                // Keyed by CameraSelector lens facing; a facing absent from mCameraSwitchDrawables
                // yields null and clears the image.
                mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables
                        .get(mCameraController.getCameraFacing()));
            } else {
                mSwitchFacingButton.setVisibility(View.GONE);
            }
        } else {
            mCaptureButton.setVisibility(View.GONE);
            mSwitchFacingButton.setVisibility(View.GONE);
            mSwitchToVideoButton.setVisibility(View.GONE);
        }

        // Display flash button if allowed by UI mode
        if (getFragmentInterface()
                .getFlashUiModeSetting() != CameraXController.FLASH_UI_NONE
                && mCameraController.isFlashAvailable()) {
            mFlashModeButton.setVisibility(View.VISIBLE);
            flashModeChanged(mCameraController.getFlashMode());
        } else {
            setFlashAvailable(false);
        }
    }

    private void switchToVideoButtonClicked(View view) {
        if (!getFragmentInterface().shouldShowCapturingUi()) {
            LOG.warning("Trying to switch to Video camera, but video ui disabled!");
            return;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attemptCameraStart();
    }

    private void createOrientationCatcher() {
        // The catcher is created after the camera is ready, because its callback dereferences
        // mCameraController.
        mDeviceOrientationCatcher = new DeviceOrientationCatcher(requireContext(), 10);
        mDeviceOrientationCatcher.setChangedCallback(orientation ->
                mCameraController.setOrientation(orientation));
        mDeviceOrientationCatcher.startCatching(this.SENSORS_FREQUENCY);
    }

    /**
     * The camera starts only in the RESUMED state; from onViewCreated this is usually not yet
     * true, so the real start normally comes from the callback posted in onResume.
     */
    private void attemptCameraStart() {
        if (isCameraStarted())
            return;
        // Initialize the whole camera on main thread
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            // Fragment is resumed now, start the camera
            startCamera(new CameraXController.OnCameraStartedCallback() {
                @Override
                public void onCameraStarted() {
                    onCameraReady();
                }

                @Override
                public void onCameraFailure() {
                    showCameraMissingAndFinish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The catcher exists only after the camera reported ready, so on a view's first resume this is
        // skipped and createOrientationCatcher starts it instead.
        if (mDeviceOrientationCatcher != null)
            mDeviceOrientationCatcher.startCatching(this.SENSORS_FREQUENCY);
        // Posted so the check runs after onResume finishes and the lifecycle has reached RESUMED;
        // called directly here, the state would still read STARTED.
        AndroidUtil.handler.post(() -> {
            attemptCameraStart();
        });
    }

    @Override
    public void onPause() {
        if (mDeviceOrientationCatcher != null)
            mDeviceOrientationCatcher.stopCatching();
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        if (mDeviceOrientationCatcher != null)
            mDeviceOrientationCatcher.stopCatching();
        // Cleared so that a recreated view's onResume restarts no catcher of the old controller.
        mDeviceOrientationCatcher = null;
        getSystemUIControlProvider().getSystemUIController().restoreSystemBars();
        // Both fields are cleared together so that a recreated view can start a new controller
        // against its new PreviewView.
        if (isCameraStarted()) {
            mCameraController = null;
            mCameraStartAttempted = false;
        }
        super.onDestroyView();
    }

    private void setFlashAvailable(boolean available) {
        if (!available) {
            mFlashAvailable = false;
            mFlashModeButton.setVisibility(View.GONE);
        } else {
            mFlashAvailable = true;
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
    }

    private void onCameraReady() {
        // Callbacks are registered only once the camera is ready, because facing and flash
        // availability are unknown before that.
        mCameraController.registerCameraFacingChangedCallback(this::cameraFacingSet);
        mCameraController.registerFlashModeChangedCallback(this::flashModeChanged);
        createOrientationCatcher();
        // Posted to the preview so button visibility is applied after layout; restoreButtonState
        // reads the controller's facing and flash state, which must already be bound.
        mPreviewView.post(this::restoreButtonState);
        getFragmentInterface().onCameraStarted();
    }

    private void onCaptureClick(View captureButton) {
        // Buttons stay hidden while the capture is saved; onError brings them back through
        // restoreButtonState.
        hideButtons();
        mCameraController.captureImage();
        // View.setForeground is only available from API 23 (M), so older devices get no flash
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Display flash animation to indicate that photo was captured
            final View container = Objects.requireNonNull(getView());
            // The white overlay appears 100 ms after the click and is removed 50 ms later, a brief
            // flash at about 150 ms.
            container.postDelayed(() -> {
                container.setForeground(new ColorDrawable(Color.WHITE));
                container.postDelayed(() -> container.setForeground(null), ANIMATION_FLASH_FAST_MILLIS);
            }, ANIMATION_FLASH_SLOW_MILLIS);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onCaptureButtonTouch(View view, MotionEvent motionEvent) {
        // Preventing changing orientation while user wants to change zoom level
        if (mDeviceOrientationCatcher != null)
            mDeviceOrientationCatcher.setChangedCallback(null);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN -> switchToCapturingUI(view);
            case MotionEvent.ACTION_UP -> {
                switchToIdleUI(view);
                hideButtons();
            }
            default -> {
            }
        }
        // Process all touch events here - touch still needs to trigger capture button
        // so click() event can happen
        // If click() wouldn't be triggered, capture button image could remain pressed
        // and it will ruin user experience
        return false;
    }

    private void onFacingSwitchButtonClicked(View view) {
        mCameraController.switchCameraFacing();
    }

    private void onFlashModeButtonClicked(View view) {
        if (!mFlashAvailable)
            return;
        final int flashSetting = getFragmentInterface().getFlashUiModeSetting();
        // Torch mode
        if (flashSetting == CameraXController.FLASH_UI_TORCH) {
            mCameraController.toggleCameraTorch();
        } else {
            mCameraController.cycleFlashMode();
        }
    }

    private void cameraFacingSet(int cameraFacing) {
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(cameraFacing));
        setFlashAvailable(getFragmentInterface().getFlashUiModeSetting() != CameraXController.FLASH_UI_NONE
                && mCameraController.isFlashAvailable());
    }

    private void flashModeChanged(int flashMode) {
        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO ->
                    mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
            case ImageCapture.FLASH_MODE_ON ->
                    mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
            // FLASH_MODE_OFF and any unknown mode fall here; in torch mode (FLASH_UI_TORCH) the off
            // state shows the torch icon rather than flash-off.
            default ->
                    mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(
                            getFragmentInterface().getFlashUiModeSetting() == CameraXController.FLASH_UI_TORCH
                                    ? R.drawable.ic_flash_torch
                                    : R.drawable.ic_flash_off
                    ));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void switchToIdleUI(View view) {
        animateView(view, R.anim.zoom_in);
        mCaptureButton.setImageDrawable(mNormalDrawable);
        restoreButtonState();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void switchToCapturingUI(View view) {
        animateView(view, R.anim.zoom_out);
        mCaptureButton.setImageDrawable(mPressedDrawable);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void animateView(View view, int animationId) {
        // ZOOMIN / ZOOMOUT animation on capture button to indicate button is recording
        Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);
        // Keeps the scaling capture button drawn above its siblings while it zooms.
        view.bringToFront();
        // Fill-after keeps the end scale, so the button stays zoomed out until the opposite
        // animation runs.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Factory for both ImageSwitcher children; each fills the switcher so in and out animations
     * overlap exactly.
     */
    private ImageView getFlashImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    public interface CameraFragmentInterface {
        /**
         * @return Value of {@link CameraXController.UseCase}, which tells us which action should be binded to sensor
         * and which should take place afterwards
         */
        @CameraXController.UseCase
        int getCameraUseCase();

        /**
         * @return Value of {@link CameraXController.FlashUiMode}, which tells us whether the Flashlight can be used at all
         */
        @CameraXController.FlashUiMode
        int getFlashUiModeSetting();

        /**
         * @return true if UI for capturing buttons should be displayed
         */
        boolean shouldShowCapturingUi();

        default void onCameraStarted() {
        }

        /**
         * Called when Image capture finishes
         *
         * @param savedFile   saved image file
         * @param capturePath {@link MediaType} value, which tells info about file origin
         */
        default void onImageCaptured(File savedFile, MediaType capturePath) {
        }
    }

    @Override
    public void onImageSaved(@NonNull File savedFile) {
        // Photos from this fragment are always reported as MediaType.IMAGE.
        getFragmentInterface().onImageCaptured(savedFile, MediaType.IMAGE);
    }

    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        LOG.error("Error saving image capture result. Message: " + exception.getMessage());
        Toast.makeText(getContext(), getString(R.string.camerax_error_saving_capture),
                Toast.LENGTH_SHORT).show();
        restoreButtonState();
    }

    private CameraFragmentInterface getFragmentInterface() {
        // The host activity must implement CameraFragmentInterface; otherwise this throws
        // ClassCastException, and it throws IllegalStateException if the fragment is detached.
        return (CameraFragmentInterface) requireActivity();
    }
}
