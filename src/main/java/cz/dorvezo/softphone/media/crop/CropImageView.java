/*
 * Lets the user turn and crop a bitmap. initialize stores the source and its starting angle. reset
 * and rotate always rebuild mRotated from the source at mDegrees, and they keep mFrame in
 * mRotated's pixel coordinates. updateMatrix fits mRotated, centred, into the padded view and
 * keeps the inverse, so onTouchEvent can map touches back to bitmap pixels; there findEdges picks
 * what a touch grabs and drag moves it. getResult cuts mRotated to the frame, rounded to whole
 * pixels.
 */
package cz.dorvezo.softphone.media.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.util.Units;

/**
 * Shows a bitmap (turned by quarter turns) fitted into the view with a crop frame over it. The
 * user drags the frame's edges and corners, or the whole frame from inside it.
 */
public class CropImageView extends View {

    /**
     * These are bit flags that mDragEdges combines; a corner sets two of them, for example LEFT |
     * TOP = 3, while ALL = 15 moves the whole frame.
     */
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Maps the turned bitmap to the view, and back. */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    /** The crop frame in the turned bitmap's coordinates. */
    private final RectF mFrame = new RectF();
    /**
     * The frame in view coordinates, refilled on each draw.
     */
    private final RectF mDrawFrame = new RectF();

    private Bitmap mSource;
    /**
     * The source turned by mDegrees; its pixels are the space that mFrame and the touch points
     * live in.
     */
    private Bitmap mRotated;
    private int mInitialDegrees;
    private int mDegrees;
    /**
     * Set on ACTION_DOWN; 0 means the gesture moves nothing.
     */
    private int mDragEdges;
    /**
     * The last touch point, in bitmap coordinates, so that move deltas come out in bitmap pixels.
     */
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(Units.dp(2));
    }

    public void initialize(Bitmap bitmap, int degrees) {
        mSource = bitmap;
        mInitialDegrees = degrees;
        reset();
    }

    /**
     * Back to the initial rotation with the frame over the whole image.
     */
    public void reset() {
        if (mSource == null) {
            return;
        }
        mDegrees = mInitialDegrees;
        mRotated = createRotated();
        mFrame.set(0, 0, mRotated.getWidth(), mRotated.getHeight());
        updateMatrix();
    }

    /**
     * Turns the image (and the frame with it) by a multiple of 90 degrees.
     */
    public void rotate(int degrees) {
        if (mSource == null) {
            return;
        }
        // The frame is turned with the same rotation, then shifted so the turned image's bounds
        // start at 0,0. For example, with a 400x300 image, a 90 degree turn maps a full frame to
        // (-300, 0, 0, 400), and the offset moves it to (0, 0, 300, 400), which is the new 300x400
        // image.
        Matrix turn = new Matrix();
        turn.setRotate(degrees);
        RectF bounds = new RectF(0, 0, mRotated.getWidth(), mRotated.getHeight());
        turn.mapRect(bounds);
        turn.mapRect(mFrame);
        mFrame.offset(-bounds.left, -bounds.top);
        // The angle is kept modulo 360; for example, 270 + 180 gives 90.
        mDegrees = (mDegrees + degrees) % 360;
        // Built again from mSource rather than from mRotated, so repeated turns do not pile up
        // resampling.
        mRotated = createRotated();
        updateMatrix();
    }

    /**
     * @return the turned image cut to the frame, or null before initialize
     */
    public Bitmap getResult() {
        if (mRotated == null) {
            return null;
        }
        Rect crop = new Rect();
        // The frame is rounded to whole pixels and then clipped to the bitmap; if no area
        // overlaps, the result is null.
        mFrame.round(crop);
        if (!crop.intersect(0, 0, mRotated.getWidth(), mRotated.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(mRotated, crop.left, crop.top, crop.width(), crop.height());
    }

    private Bitmap createRotated() {
        Matrix matrix = new Matrix();
        matrix.setRotate(mDegrees);
        // The filter flag smooths the resampling; with a rotation matrix, the new bitmap takes the
        // size of the turned bounds.
        return Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(), matrix, true);
    }

    private void updateMatrix() {
        // This step is skipped before layout or before initialize; onSizeChanged runs it again
        // once the view has a size.
        if (mRotated != null && getWidth() > 0 && getHeight() > 0) {
            mMatrix.setRectToRect(new RectF(0, 0, mRotated.getWidth(), mRotated.getHeight()),
                    new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                            getHeight() - getPaddingBottom()), Matrix.ScaleToFit.CENTER);
            // The inverse maps touches back to bitmap pixels and converts dp distances into bitmap
            // units.
            mMatrix.invert(mInverse);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRotated == null) {
            return;
        }
        canvas.drawBitmap(mRotated, mMatrix, null);
        mMatrix.mapRect(mDrawFrame, mFrame);
        canvas.drawRect(mDrawFrame, mFramePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRotated == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        // Once mapped, the frame math holds at any display scale.
        mInverse.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragEdges = findEdges(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is measured from the previous event; mLastX/mLastY are also set on
                // ACTION_DOWN, so the first move starts at the touch-down point.
                drag(x - mLastX, y - mLastY);
                invalidate();
                break;
            default:
                break;
        }
        mLastX = x;
        mLastY = y;
        // Returning true claims the gesture, so the move events that follow arrive here.
        return true;
    }

    /**
     * The frame edges within a finger's reach of the point, or ALL inside the frame, else none.
     */
    private int findEdges(float x, float y) {
        // A screen distance becomes bitmap units; for example, at density 2 and a display scale of
        // 0.5, reach is 48 px times 2, which is 96 bitmap px.
        float reach = mInverse.mapRadius(Units.dp(24));
        int edges = 0;
        // A vertical edge counts only within the frame's height plus the reach; of left and right,
        // only the nearer edge is taken.
        if (y > mFrame.top - reach && y < mFrame.bottom + reach) {
            float left = Math.abs(x - mFrame.left);
            float right = Math.abs(x - mFrame.right);
            if (Math.min(left, right) < reach) {
                edges |= left < right ? LEFT : RIGHT;
            }
        }
        if (x > mFrame.left - reach && x < mFrame.right + reach) {
            float top = Math.abs(y - mFrame.top);
            float bottom = Math.abs(y - mFrame.bottom);
            if (Math.min(top, bottom) < reach) {
                edges |= top < bottom ? TOP : BOTTOM;
            }
        }
        // A touch inside the frame but away from its edges moves the whole frame.
        if (edges == 0 && mFrame.contains(x, y)) {
            edges = ALL;
        }
        return edges;
    }

    /**
     * Moves the dragged edges (or the whole frame) by dx, dy, keeping it inside the image.
     */
    private void drag(float dx, float dy) {
        float width = mRotated.getWidth();
        float height = mRotated.getHeight();
        if (mDragEdges == ALL) {
            // The offset is clamped so the frame stays in the image; for example, with left at 10
            // and dx at -30, the frame moves by only -10.
            mFrame.offset(clamp(dx, -mFrame.left, width - mFrame.right), clamp(dy, -mFrame.top, height - mFrame.bottom));
            return;
        }
        // The smallest frame side is 48dp in bitmap units, capped at the image's shorter side.
        float min = Math.min(mInverse.mapRadius(Units.dp(48)), Math.min(width, height));
        if ((mDragEdges & LEFT) != 0) {
            mFrame.left = clamp(mFrame.left + dx, 0, mFrame.right - min);
        }
        if ((mDragEdges & RIGHT) != 0) {
            // RIGHT is clamped against a left edge that may already have moved during this same
            // drag.
            mFrame.right = clamp(mFrame.right + dx, mFrame.left + min, width);
        }
        if ((mDragEdges & TOP) != 0) {
            mFrame.top = clamp(mFrame.top + dy, 0, mFrame.bottom - min);
        }
        if ((mDragEdges & BOTTOM) != 0) {
            mFrame.bottom = clamp(mFrame.bottom + dy, mFrame.top + min, height);
        }
    }

    private static float clamp(float value, float min, float max) {
        // When min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
