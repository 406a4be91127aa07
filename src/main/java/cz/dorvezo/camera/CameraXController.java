/*
 * Wraps CameraX so a fragment or activity can show a preview, take photos, record videos and pass
 * frames to an analyzer, with the features chosen by a bit mask of use cases. The constructor
 * registers the controller as a lifecycle observer and waits on the camera provider future. That
 * future's main-thread listener measures the display, picks the back lens or else the front one,
 * binds the requested use cases and reports success or failure. Captures share mMediaType as a
 * busy flag, which each result and error callback resets to UNKNOWN. Orientation, lens and flash
 * changes rebuild or update the bound use cases and notify registered listeners.
 */
package cz.dorvezo.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.VideoCaptureConfig;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.MediaType;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.val;

import org.jetbrains.annotations.NotNull;

public class CameraXController implements LifecycleEventObserver, VideoCapture.OnVideoSavedCallback
{

  /**
   * Busy flag shared by image and video capture. UNKNOWN means idle, while IMAGE or VIDEO marks a
   * capture in flight; captureImage, startVideoCapture and switchCameraFacing return early unless
   * it is UNKNOWN.
   */
  private MediaType mMediaType = MediaType.UNKNOWN;

  private final static Log LOG = new Log(CameraXController.class);

  /**
   * Shortest recording in milliseconds, compared with SystemClock.elapsedRealtime differences in
   * endVideoCapture.
   */
  private final static int MINIMAL_VIDEO_LENGTH = 1000;

  /**
   * Use case bits, combined with bitwise OR into the constructor's useCase mask; for example
   * PREVIEW | IMAGE_CAPTURE is 1 | 2 = 3.
   */
  public static final int USE_CASE_NONE = 0;
  public static final int USE_CASE_PREVIEW =  1;
  public static final int USE_CASE_IMAGE_CAPTURE = 1 << 1;
  public static final int USE_CASE_VIDEO_CAPTURE = 1 << 2;
  public static final int USE_CASE_IMAGE_ANALYSIS = 1 << 3;

  /**
   * A flag IntDef, so lint accepts OR-combinations of the listed bits in an int annotated with
   * UseCase.
   */
  @IntDef(flag = true, value = {
          USE_CASE_PREVIEW,
          USE_CASE_IMAGE_CAPTURE,
          USE_CASE_VIDEO_CAPTURE,
          USE_CASE_IMAGE_ANALYSIS
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface UseCase {}
  
  /**
   * Values for the constructor's flashUIMode argument, which is copied into mFlashUIMode once the
   * provider is ready.
   */
  public static final int FLASH_UI_NONE = 0;
  public static final int FLASH_UI_REGULAR = 1;
  public static final int FLASH_UI_TORCH = 2;

  @IntDef({FLASH_UI_NONE, FLASH_UI_REGULAR, FLASH_UI_TORCH})
  @Retention(RetentionPolicy.SOURCE)
  public @interface FlashUiMode {}

  private PreviewView mPreviewView;

  /**
   * Display size in pixels, measured when the provider is ready; it is the target resolution of
   * the preview and analysis use cases.
   */
  private Size mPreviewSize;
  /**
   * Bit mask of requested use cases, tested through isUseCaseRequested.
   */
  private @UseCase int mUseCase;

  private LifecycleOwner mLifecycleOwner;
  /**
   * Future from ProcessCameraProvider.getInstance; its listener fills mCameraProvider, which stays
   * null until then.
   */
  public ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;
  private ProcessCameraProvider mCameraProvider;
  private CameraSelector mCameraSelector;

  private VideoCapture mVideoUseCase;
  private ImageCapture mImageUseCase;
  private Preview mPreviewUseCase;
  private ImageAnalysis mImageAnalysisUseCase;

  /**
   * Volatile because setImageAnalysisCallback and clearOnImageAnalysisCallback write it while the
   * analysis executor thread reads it for each frame.
   */
  private @Nullable
  volatile ImageAnalyzeCallback mOnImageAnalysisCallback;

  /**
   * Display width over height, e.g. a 1080x2340 display gives 1080/2340; the image and video use
   * cases swap it for 90 and 270 degree rotations.
   */
  private Rational mScreenAspectRatio;
  /**
   * Target rotation for the use cases, one of the Surface.ROTATION_* values; changed only by
   * setOrientation.
   */
  private int mOrientation = Surface.ROTATION_0;

  /**
   * Taken from the last bind; it stays null until the provider is ready, and toggleCameraTorch
   * does nothing while it is null.
   */
  private CameraControl mCameraControl;

  /**
   * Current ImageCapture flash mode, applied whenever the image use case is built, so rebinding
   * keeps it.
   */
  private int mFlashMode = ImageCapture.FLASH_MODE_OFF;
  private int mFlashUIMode;

  /**
   * Lens of the bound camera; the provider listener and switchCameraFacing overwrite it.
   */
  private int mLensFacing = CameraSelector.LENS_FACING_BACK;

  private ArrayList<CameraFacingChangedCallback> mCameraFacingChangedCallbacks;
  private ArrayList<FlashModeChangedCallback> mFlashModeChangedCallbacks;

  private ArrayList<OnImageSavedCallback> mOnImageSavedCallbacks;
  private ArrayList<VideoCapture.OnVideoSavedCallback> mOnVideoSavedCallbacks;

  /**
   * A new single-thread executor is created for each analysis setup and shut down in
   * destroyCameraController.
   */
  private ExecutorService mImageAnalysisExecutor;

  /**
   * elapsedRealtime just after startRecording, which endVideoCapture uses to measure the recording
   * length.
   */
  private long mVideoRecordingStart;

  /**
   * Receives each analysis frame on the analysis executor thread.
   */
  public interface ImageAnalyzeCallback {
    void analyze(ImageProxy imageProxy);
  }

  /**
   * Startup result. onCameraFailure may come synchronously from the constructor or later on the
   * main thread from the provider listener; onCameraStarted comes only from the listener.
   */
  public interface OnCameraStartedCallback
  {
    void onCameraStarted();
    void onCameraFailure();
  }

  /**
   * Only Fragment and Activity owners are accepted, because the context and the observed lifecycle
   * come from them. For a fragment, its view lifecycle is observed, so destroying the view unbinds
   * the camera. previewView may be null; then no preview is bound even if one is requested.
   */
  public CameraXController(
          @NonNull LifecycleOwner lifecycleOwner,
          @NonNull OnCameraStartedCallback onStartedCallback,
          @Nullable PreviewView previewView,
          @UseCase int useCase,
          @FlashUiMode int flashUIMode
  ) {
    mLifecycleOwner = lifecycleOwner;
    mPreviewView = previewView;
    mUseCase = useCase;

    mOnImageSavedCallbacks = new ArrayList<>();
    mOnVideoSavedCallbacks = new ArrayList<>();
    mCameraFacingChangedCallbacks = new ArrayList<>();
    mFlashModeChangedCallbacks = new ArrayList<>();

    Context context;

    if (lifecycleOwner instanceof Fragment) {
      Fragment fragment = (Fragment) lifecycleOwner;
      context = fragment.getContext();
      fragment.getViewLifecycleOwner().getLifecycle().addObserver(this);
    } else if (lifecycleOwner instanceof Activity) {
      Activity activity = (Activity) lifecycleOwner;
      context = activity.getBaseContext();
      lifecycleOwner.getLifecycle().addObserver(this);
    } else {
      onStartedCallback.onCameraFailure();
      LOG.fail("Wrong type of lifecycleOwner.");
      return;
    }

    try
    {
      // An IllegalStateException here or during the lens check is reported through
      // onCameraFailure, and no listener is added.
      mCameraProviderFuture = ProcessCameraProvider.getInstance(context);

      // The lenses are checked here only when the provider, and so CameraX, is already ready;
      // otherwise the listener below checks them. Startup fails only when neither a front nor a
      // back camera exists.
      if (mCameraProviderFuture.isDone() && !isCameraAvailable(CameraSelector.LENS_FACING_FRONT)
              && !isCameraAvailable(CameraSelector.LENS_FACING_BACK))
      {
        onStartedCallback.onCameraFailure();
        return;
      }
    }
    catch (IllegalStateException e)
    {
      LOG.error(e.getMessage());
      onStartedCallback.onCameraFailure();
      return;
    }

    // Runs on the main thread once the provider future completes, so get() does not block; a
    // failed future surfaces as ExecutionException.
    mCameraProviderFuture.addListener(() -> {
      try
      {
        mCameraProvider = mCameraProviderFuture.get();
        DisplayMetrics metrics;
        // When the preview view is attached, its display gives the real size including system
        // bars; otherwise the metrics come from AndroidUtil.
        if (mPreviewView != null && mPreviewView.getDisplay() != null) {
          metrics = new DisplayMetrics();
          mPreviewView.getDisplay().getRealMetrics(metrics);
        } else {
          metrics = AndroidUtil.getDisplayMetrics();
        }
        mPreviewSize = new Size(metrics.widthPixels, metrics.heightPixels);
        mScreenAspectRatio = new Rational(metrics.widthPixels, metrics.heightPixels);

        mFlashUIMode = flashUIMode;

        // The back lens is preferred; the front lens is used only when no back camera is found.
        if (isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
          mLensFacing = CameraSelector.LENS_FACING_BACK;
        } else if (isCameraAvailable(CameraSelector.LENS_FACING_FRONT)) {
          mLensFacing = CameraSelector.LENS_FACING_FRONT;
        } else {
          LOG.fail("There is no possible camera facing to choose from! Cannot initialize camera.");
          onStartedCallback.onCameraFailure();
          return;
        }
        // bindCameraUseCases reads mCameraProvider, mPreviewSize and mScreenAspectRatio, so it
        // must follow the assignments above.
        bindCameraUseCases();
        onStartedCallback.onCameraStarted();
      }
      catch (ExecutionException | InterruptedException e)
      {
        onStartedCallback.onCameraFailure();
        LOG.error(e.getMessage());
      }
    }, ContextCompat.getMainExecutor(context));
  }

  public CameraXController(
          @NonNull LifecycleOwner lifecycleOwner,
          @NonNull OnCameraStartedCallback onStartedCallback,
          @UseCase int useCase,
          @FlashUiMode int flashUIMode
  ) {
    this(lifecycleOwner, onStartedCallback, null, useCase, flashUIMode);
  }

  /**
   * Asks CameraX's static API about the camera for the current mLensFacing; unavailable camera
   * info counts as no flash. setFlashMode and toggleCameraTorch gate on this.
   */
  @SuppressLint("RestrictedApi")
  public boolean isFlashAvailable() {
    try
    {
      CameraInfo cameraInfo = CameraX.getCameraInfo(CameraX.getCameraWithLensFacing(mLensFacing));
      return cameraInfo.hasFlashUnit();
    } catch (CameraInfoUnavailableException e)
    {
      return false;
    }
  }

  /**
   * Static check through CameraX. An IllegalStateException from CameraX is logged, and the lens
   * then counts as absent.
   */
  @SuppressLint("RestrictedApi")
  public static boolean isCameraAvailable(@CameraSelector.LensFacing int lensFacing)
  {
    try {
      return CameraX.hasCamera(new CameraSelector.Builder().requireLensFacing(lensFacing).build());
    } catch (IllegalStateException e) {
      LOG.warning(e.getMessage());
    }
    return false;
  }

  /**
   * Returns null when camera info is unavailable; toggleCameraTorch checks for null before reading
   * the value.
   */
  @SuppressLint("RestrictedApi")
  public LiveData<Integer> getTorchState() {
    try
    {
      val cameraInfo = CameraX.getCameraInfo(CameraX.getCameraWithLensFacing(mLensFacing));
      return cameraInfo.getTorchState();
    } catch (CameraInfoUnavailableException e)
    {
      return null;
    }
  }

  /**
   * Creates an empty file in the default temporary directory, with a localized image or video
   * prefix that contains the current time. Any type other than IMAGE, including UNKNOWN, gets the
   * video prefix and .mp4. It logs and returns null when the file cannot be created.
   */
  static File getTempOutputFile(MediaType extension) {

    if (extension == MediaType.UNKNOWN) {
      LOG.bug("None type passed to getTempOutputFile");
    }

    // "HH" is the 24-hour field. createTempFile also adds a unique part to the name.
    val currentDate = DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date());

    String prefix;
    String suffix;

    if (extension == MediaType.IMAGE) {
      prefix = AndroidUtil.getString(R.string.captured_image_name, currentDate);
      suffix = ".jpg";
    } else {
      prefix = AndroidUtil.getString(R.string.captured_video_name, currentDate);
      suffix = ".mp4";
    }

    try
    {
      return File.createTempFile(prefix, suffix);
    } catch (IOException e)
    {
      LOG.fail(e.getMessage());
      return null;
    }
  }

  /**
   * Targets both the measured display resolution and its aspect ratio, with the current rotation.
   */
  @SuppressLint("RestrictedApi")
  private Preview setupPreviewUseCase(Size previewSize) {
    return new Preview.Builder()
            .setTargetName("Preview")
            .setTargetResolution(previewSize)
            .setTargetAspectRatioCustom(mScreenAspectRatio)
            .setTargetRotation(mOrientation)
            .build();
  }

  /**
   * CAPTURE_MODE_MINIMIZE_LATENCY favors speed over quality. For 90 and 270 rotations the display
   * ratio is inverted, e.g. 1080/2340 becomes 2340/1080, so the target ratio follows the rotated
   * frame.
   */
  @SuppressLint("RestrictedApi")
  private ImageCapture setupImageUseCase() {
    return new ImageCapture.Builder()
            .setTargetName("ImageCapture")
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setFlashMode(mFlashMode)
            .setTargetAspectRatioCustom(
                    (mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270) ?
                            new Rational(mScreenAspectRatio.getDenominator(), mScreenAspectRatio.getNumerator()) :
                            mScreenAspectRatio)
            .setTargetRotation(mOrientation)
            .build();
  }

  /**
   * Uses the builder from CameraX's restricted impl package, with the same rotation and swapped
   * ratio as the image use case.
   */
  @SuppressLint("RestrictedApi")
  private VideoCapture setupVideoUseCase() {
    VideoCaptureConfig.Builder builder = new VideoCaptureConfig.Builder();
    builder.setTargetRotation(mOrientation);
    if(mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270) {
      builder.setTargetAspectRatioCustom(new Rational(
              mScreenAspectRatio.getDenominator(),
              mScreenAspectRatio.getNumerator()));
    } else {
      builder.setTargetAspectRatioCustom(mScreenAspectRatio);
    }
    return builder.build();
  }

  /**
   * STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the callback is busy instead of
   * queueing them. The analyzer reads the volatile callback once into a local, so a concurrent
   * clear cannot null it between the check and the call.
   */
  private ImageAnalysis setupImageAnalysisUseCase() {
    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
            .setTargetResolution(mPreviewSize)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();

    // A new executor is created on every bind. The previous one was shut down by
    // destroyCameraController, which bindCameraUseCases calls first.
    mImageAnalysisExecutor = Executors.newSingleThreadExecutor();
    imageAnalysis.setAnalyzer(mImageAnalysisExecutor, imageProxy -> {
      ImageAnalyzeCallback callback = mOnImageAnalysisCallback;
      if (callback != null) {
        callback.analyze(imageProxy);
      }
    });
    return imageAnalysis;
  }

  /**
   * Unbinds everything, builds a fresh instance of each requested use case, and binds them all to
   * the lifecycle owner for the current lens in one call. The surface provider is attached after
   * binding because it needs the bound camera's info.
   */
  private void bindCameraUseCases()
  {
    // Also shuts down the old analysis executor, so analysis works again only because a new
    // executor is set up below.
    destroyCameraController();
    List<androidx.camera.core.UseCase> useCases = new ArrayList<>();
    mCameraSelector = new CameraSelector.Builder().requireLensFacing(mLensFacing).build();

    if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null)
    {
      mPreviewUseCase = setupPreviewUseCase(mPreviewSize);
      useCases.add(mPreviewUseCase);
    }

    if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE))
    {
      mImageUseCase = setupImageUseCase();
      useCases.add(mImageUseCase);
    }

    if (isUseCaseRequested(USE_CASE_VIDEO_CAPTURE))
    {
      mVideoUseCase = setupVideoUseCase();
      useCases.add(mVideoUseCase);
    }

    if (isUseCaseRequested(USE_CASE_IMAGE_ANALYSIS)) {
      mImageAnalysisUseCase = setupImageAnalysisUseCase();
      useCases.add(mImageAnalysisUseCase);
    }

    // bindToLifecycle ties the camera to the owner's lifecycle: the camera runs while the owner is
    // started and stops with it.
    val camera = mCameraProvider.bindToLifecycle(mLifecycleOwner,
            mCameraSelector,
            useCases.toArray(new androidx.camera.core.UseCase[0]));

    if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null)
      mPreviewUseCase.setSurfaceProvider(mPreviewView.createSurfaceProvider(camera.getCameraInfo()));

    // Replaced on every bind, so torch calls go to the camera of the current lens.
    mCameraControl = camera.getCameraControl();
  }

  /**
   * Saves a photo to a temp file and reports the file or the error, on the main thread, to each
   * registered OnImageSavedCallback. The call is ignored while another capture is in flight.
   */
  @SuppressLint("RestrictedApi")
  public void captureImage()
  {
    if (!isUseCaseRequested(USE_CASE_IMAGE_CAPTURE)) {
      LOG.error("Cannot capture image if image capture is not enabled!");
      return;
    }

    if(mMediaType != MediaType.UNKNOWN) {
      return;
    }

    // Set before takePicture, so a second call made before the result arrives is ignored; both
    // result callbacks reset it.
    mMediaType = MediaType.IMAGE;

    File file = getTempOutputFile(MediaType.IMAGE);

    // Front-camera shots are flagged for horizontal mirroring only in the 0 and 180 rotations.
    val metadata = new ImageCapture.Metadata();
    if (mOrientation == Surface.ROTATION_0 || mOrientation == Surface.ROTATION_180)
      metadata.setReversedHorizontal(mLensFacing == CameraSelector.LENS_FACING_FRONT);

    ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file)
            .setMetadata(metadata)
            .build();

    mImageUseCase.takePicture(
            outputFileOptions,
            CameraXExecutors.mainThreadExecutor(),
            new ImageCapture.OnImageSavedCallback()
            {
              @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults)
              {
                // Reset before notifying, so listeners can start another capture right away.
                mMediaType = MediaType.UNKNOWN;
                for (OnImageSavedCallback onImageSavedCallback : mOnImageSavedCallbacks) {
                  onImageSavedCallback.onImageSaved(file);
                }
              }

              @Override public void onError(@NonNull ImageCaptureException exception)
              {
                mMediaType = MediaType.UNKNOWN;
                for (OnImageSavedCallback onImageSavedCallback : mOnImageSavedCallbacks) {
                  onImageSavedCallback.onError(exception);
                }
              }
            });
  }

  /**
   * Records to a new temp .mp4 file; results come back on the main thread to this controller's
   * onVideoSaved and onError.
   */
  @SuppressLint("RestrictedApi")
  private void startVideoCapture()
  {
    if (!isUseCaseRequested(USE_CASE_VIDEO_CAPTURE) ) {
      LOG.error("Cannot capture video if video capture is not enabled!");
      return;
    }

    if(mMediaType != MediaType.UNKNOWN) {
      return;
    }

    if (mVideoUseCase == null) {
      LOG.warning("Trying to start video capture, but video use case is null.");
      return;
    }
    VideoCapture.Metadata metadata = new VideoCapture.Metadata();
    // Marked busy before startRecording, so endVideoCapture and later capture calls see the
    // recording.
    mMediaType = MediaType.VIDEO;

    mVideoUseCase.startRecording(
            getTempOutputFile(MediaType.VIDEO),
            metadata,
            CameraXExecutors.mainThreadExecutor(),
            this);

    mVideoRecordingStart = SystemClock.elapsedRealtime();
  }

  /**
   * Does nothing unless a video is being recorded; mMediaType stays VIDEO until onVideoSaved or
   * onError.
   */
  @SuppressLint("RestrictedApi")
  private void endVideoCapture()
  {
    if (mMediaType != MediaType.VIDEO || mVideoUseCase == null) return;

    long currentTime = SystemClock.elapsedRealtime();
    long videoTime = currentTime - mVideoRecordingStart;
    // Too short recordings are stopped only once the minimal length is reached
    if (videoTime < MINIMAL_VIDEO_LENGTH) {
      // For example, a stop requested 300 ms after the start is posted 1000 - 300 = 700 ms later,
      // so the recording lasts at least about one second.
      AndroidUtil.handler.postDelayed(
          () -> mVideoUseCase.stopRecording(),
          MINIMAL_VIDEO_LENGTH - videoTime);
    } else {
      mVideoUseCase.stopRecording();
    }
  }

  /**
   * Rebuilds and rebinds only the image and video capture use cases, because their ratio and
   * rotation depend on the orientation; preview and analysis keep their old settings. An unchanged
   * value returns early and leaves the binding untouched.
   */
  public void setOrientation(int orientation)
  {
    if (orientation == mOrientation) {
      return;
    }

    LOG.info("Device orientation changed to: " + orientation);
    mOrientation = orientation;

    if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE) && mImageUseCase != null) {
        // Unbinding first means the old and new instances are never bound together.
        mCameraProvider.unbind(mImageUseCase);
        mImageUseCase = setupImageUseCase();
        mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mImageUseCase);
    }

    if (isUseCaseRequested(USE_CASE_VIDEO_CAPTURE) && mVideoUseCase != null) {
      mCameraProvider.unbind(mVideoUseCase);
      mVideoUseCase = setupVideoUseCase();
      mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mVideoUseCase);
    }
  }

  /**
   * Unbinds every use case and shuts down the analysis executor. A capture in flight is only
   * logged, not prevented. It runs on lifecycle destroy and at the start of each bind.
   */
  public void destroyCameraController()
  {
    if (mMediaType != MediaType.UNKNOWN) {
      LOG.fail("Trying to destroy camera while it is occupied!");
    }
    if (mCameraProvider != null) {
      mCameraProvider.unbindAll();
    }
    if (mImageAnalysisExecutor != null) {
      mImageAnalysisExecutor.shutdown();
    }
  }

  /**
   * Switches to the other lens, rebinds all use cases, then tells facing listeners the new lens.
   * It is refused while a capture is in flight, and nothing changes if the other lens is missing.
   */
  public void switchCameraFacing()
  {
    if (mMediaType != MediaType.UNKNOWN) {
      LOG.error("Trying to switch camera facing while it is occupied!");
      return;
    }

    int otherLensFacing = (mLensFacing == CameraSelector.LENS_FACING_FRONT) ?
            CameraSelector.LENS_FACING_BACK :
            CameraSelector.LENS_FACING_FRONT;

    if (!isCameraAvailable(otherLensFacing)) {
      return;
    }

    mLensFacing = otherLensFacing;
    bindCameraUseCases();
    cameraFacingChanged();
  }

  /**
   * Does nothing when the current lens has no flash or when the mode is unchanged. Otherwise it
   * updates the stored mode, the live image use case and the flash listeners; the stored mode is
   * reused whenever the image use case is rebuilt.
   */
  public void setFlashMode(int flashMode) {
    if (!isFlashAvailable()) {
      return;
    }

    if (flashMode == mFlashMode) {
      return;
    }

    mFlashMode = flashMode;
    mImageUseCase.setFlashMode(mFlashMode);
    flashModeChanged();
  }

  public void registerCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback)
  {
    mCameraFacingChangedCallbacks.add(callback);
  }

  public void unregisterCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback)
  {
    mCameraFacingChangedCallbacks.remove(callback);
  }

  public void registerFlashModeChangedCallback(@NonNull FlashModeChangedCallback callback) {
    mFlashModeChangedCallbacks.add(callback);
  }

  /**
   * Replaces any previous analysis callback; frames reach it on the analysis thread.
   */
  public void setImageAnalysisCallback(@NonNull ImageAnalyzeCallback callback) {
    mOnImageAnalysisCallback = callback;
  }

  public void clearOnImageAnalysisCallback() {
    mOnImageAnalysisCallback = null;
  }

  public void unregisterFlashModeChangedCallback(FlashModeChangedCallback callback) {
    mFlashModeChangedCallbacks.remove(callback);
  }

  private void registerOnVideoSavedCallback(VideoCapture.OnVideoSavedCallback callback)
  {
    mOnVideoSavedCallbacks.add(callback);
  }

  private void unregisterOnVideoSavedCallback(VideoCapture.OnVideoSavedCallback callback)
  {
    mOnVideoSavedCallbacks.remove(callback);
  }

  public void registerOnImageSavedCallback(OnImageSavedCallback callback) {
    mOnImageSavedCallbacks.add(callback);
  }

  public void unregisterOnImageSavedCallback(OnImageSavedCallback callback)
  {
    mOnImageSavedCallbacks.remove(callback);
  }

  public interface CameraFacingChangedCallback
  {
    void cameraFacingSet(int cameraFacing);
  }

  /**
   * Listeners run synchronously on the caller's thread, in registration order.
   */
  private void cameraFacingChanged()
  {
    for (CameraFacingChangedCallback callback : mCameraFacingChangedCallbacks) {
      callback.cameraFacingSet(mLensFacing);
    }
  }

  public interface FlashModeChangedCallback
  {
    void flashModeChanged(int flashMode);
  }

  private void flashModeChanged()
  {
    for (FlashModeChangedCallback callback : mFlashModeChangedCallbacks) {
      callback.flashModeChanged(mFlashMode);
    }
  }

  public int getFlashMode() {
    return mFlashMode;
  }

  public int getCameraFacing() {
    return mLensFacing;
  }

  /**
   * Steps AUTO to ON, ON to OFF and OFF to AUTO, starting from the image use case's current mode.
   * setFlashMode still drops the change when the lens has no flash.
   */
  public void cycleFlashMode()
  {
    int nextMode;
    switch (mImageUseCase.getFlashMode()) {
      case ImageCapture.FLASH_MODE_AUTO:
        nextMode = ImageCapture.FLASH_MODE_ON;
        break;
      case ImageCapture.FLASH_MODE_ON:
        nextMode = ImageCapture.FLASH_MODE_OFF;
        break;
      case ImageCapture.FLASH_MODE_OFF:
        nextMode = ImageCapture.FLASH_MODE_AUTO;
        break;
      default:
        // this branch is not supposed to be entered
        return;
    }
    setFlashMode(nextMode);
  }

  /**
   * Turns the torch on when it is currently off, and off otherwise, through the bound camera's
   * control.
   */
  @SuppressLint("RestrictedApi")
  public void toggleCameraTorch()
  {
    if (!isFlashAvailable() || mCameraControl == null || getTorchState() == null) return;

    // The torch state is read from the active lens. A null value counts as not OFF, so it turns
    // the torch off.
    boolean newTorchState = (getTorchState().getValue() == TorchState.OFF);
    mCameraControl.enableTorch(newTorchState);
  }

  /**
   * Registered in the constructor on the fragment's view lifecycle or the activity lifecycle; only
   * ON_DESTROY is acted on.
   */
  @Override
  public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event)
  {
    if(event == Lifecycle.Event.ON_DESTROY) {
      destroyCameraController();
    }
  }

  /**
   * Called on the main thread, because that executor was passed to startRecording. It clears the
   * busy flag before forwarding the file to the registered video listeners.
   */
  @Override
  public void onVideoSaved(@NotNull File outputFile)
  {
    mMediaType = MediaType.UNKNOWN;
    for (VideoCapture.OnVideoSavedCallback onVideoSavedCallback : mOnVideoSavedCallbacks) {
      onVideoSavedCallback.onVideoSaved(outputFile);
    }
  }

  @Override
  public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause)
  {
    mMediaType = MediaType.UNKNOWN;
    for (VideoCapture.OnVideoSavedCallback onVideoSavedCallback : mOnVideoSavedCallbacks) {
      onVideoSavedCallback.onError(videoCaptureError, message, cause);
    }
  }

  /**
   * True only when every bit of useCase is set in the mask. With mask 3, IMAGE_CAPTURE gives 3 & 2
   * = 2, which is true, and VIDEO_CAPTURE gives 3 & 4 = 0, which is false. USE_CASE_NONE always
   * gives true.
   */
  public boolean isUseCaseRequested(int useCase) {
    return (mUseCase & useCase) == useCase;
  }

  /**
   * Results of captureImage, delivered on the main thread.
   */
  public interface OnImageSavedCallback {
    void onImageSaved(@NonNull File file);
    void onError(@NonNull ImageCaptureException exception);
  }
}
