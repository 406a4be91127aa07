// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.CameraX. Finds the cameras, their lens facing and flash unit through the
// platform's CameraManager, and keeps one Camera (with its torch state) per id.
package androidx.camera.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public final class CameraX {
    private static Context sContext;
    private static final Map<String, Camera> sCameras = new HashMap<>();

    private CameraX() {}

    /** Called by ProcessCameraProvider.getInstance; a new application starts with fresh camera state. */
    public static void initialize(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != sContext) {
            sContext = appContext;
            sCameras.clear();
        }
    }

    public static boolean hasCamera(@NonNull CameraSelector cameraSelector) {
        try {
            getCameraWithLensFacing(cameraSelector.getLensFacing());
            return true;
        } catch (CameraInfoUnavailableException e) {
            return false;
        }
    }

    /** @return the id of the first camera with that lens facing */
    @NonNull
    public static String getCameraWithLensFacing(@CameraSelector.LensFacing int lensFacing)
            throws CameraInfoUnavailableException {
        CameraManager manager = getCameraManager();
        try {
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            throw new CameraInfoUnavailableException(e.getMessage(), e);
        }
        throw new CameraInfoUnavailableException("No camera with lens facing " + lensFacing, null);
    }

    @NonNull
    public static CameraInfo getCameraInfo(@NonNull String cameraId) throws CameraInfoUnavailableException {
        return getCamera(cameraId).getCameraInfo();
    }

    @NonNull
    public static Camera getCamera(@NonNull String cameraId) throws CameraInfoUnavailableException {
        Camera camera = sCameras.get(cameraId);
        if (camera == null) {
            try {
                Boolean flash = getCameraManager().getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                camera = new Camera(new CameraInfo(Boolean.TRUE.equals(flash)));
            } catch (CameraAccessException e) {
                throw new CameraInfoUnavailableException(e.getMessage(), e);
            }
            sCameras.put(cameraId, camera);
        }
        return camera;
    }

    private static CameraManager getCameraManager() {
        if (sContext == null) {
            throw new IllegalStateException("CameraX is not initialized.");
        }
        return sContext.getSystemService(CameraManager.class);
    }
}
