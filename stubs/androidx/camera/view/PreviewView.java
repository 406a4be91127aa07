// Stand-in for the CameraX library and the camera device.
// androidx.camera.view.PreviewView. Shows the camera's frame, which for the stand-in camera is a
// plain grey fill.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param cameraInfo the bound camera; a plain fill looks the same from either lens */
    @NonNull
    public Preview.SurfaceProvider createSurfaceProvider(@Nullable CameraInfo cameraInfo) {
        return () -> setBackgroundColor(Color.GRAY);
    }
}
