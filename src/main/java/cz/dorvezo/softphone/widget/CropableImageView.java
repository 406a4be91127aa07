/*
 * Draws its drawable through its own matrix. fitImage resets that matrix to a centred fit, at zoom
 * 1, whenever the drawable or the view size changes. Pinch gestures then scale the matrix about
 * the gesture's focus. mZoom tracks the total factor against the fit, clamped to
 * mMinZoom..mMaxZoom. Both limits start at 1, so pinching does nothing until the caller widens
 * them.
 */
package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user pinch-zoom it between the
 * min and max zoom (1 = fitted).
 */
public class CropableImageView extends AppCompatImageView {

    /**
     * The image matrix; it is changed in place and handed to setImageMatrix again, so the view
     * redraws.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mMinZoom = 1f;
    private float mMaxZoom = 1f;
    private float mZoom = 1f;

    public CropableImageView(Context context) {
        this(context, null);
    }

    public CropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix takes effect only under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is scaled by the ratio to the clamped zoom; for example, with mZoom at
                // 1.5, a factor of 2 and a max of 2, zoom is 2 and the step is 2 / 1.5 = 1.33.
                float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                mMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
                mZoom = zoom;
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Every event is consumed and fed to the scale detector, so the view offers no panning and
        // no clicks.
        return true;
    }

    /**
     * Centres the image at zoom 1, fitted inside the view.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // mMatrix is still null while the super constructor sets an image from the attributes.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The matrix is a fresh fit, so the zoom count starts over at 1.
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }
}
