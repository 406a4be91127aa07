// Stand-in for the CameraX library and the camera device.
// androidx.camera.lifecycle.ProcessCameraProvider. Binds use cases to the camera a CameraSelector
// picks, until unbound or the lifecycle owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Set;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider sInstance = new ProcessCameraProvider();

    private final Set<UseCase> mBoundUseCases = new HashSet<>();

    private ProcessCameraProvider() {}

    /** Initializes CameraX with the context; the returned future is already done. */
    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        CameraX.initialize(context);
        return Futures.immediateFuture(sInstance);
    }

    /** Must be called on the main thread. */
    @NonNull
    public Camera bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
                                  @NonNull UseCase... useCases) {
        Camera camera;
        try {
            camera = CameraX.getCamera(CameraX.getCameraWithLensFacing(cameraSelector.getLensFacing()));
        } catch (CameraInfoUnavailableException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Unlike CameraX, which runs the camera only while the lifecycle is started and throws for
        // a use case already bound to another lifecycle, this stub binds at once and checks
        // neither; only ON_DESTROY later unbinds.
        for (UseCase useCase : useCases) {
            useCase.setCamera(camera);
            mBoundUseCases.add(useCase);
        }
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
        return camera;
    }

    public void unbind(@NonNull UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.setCamera(null);
            mBoundUseCases.remove(useCase);
        }
    }

    public void unbindAll() {
        unbind(mBoundUseCases.toArray(new UseCase[0]));
    }
}
