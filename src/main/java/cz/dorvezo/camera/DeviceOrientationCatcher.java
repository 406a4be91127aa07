package cz.dorvezo.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Tells the device's rotation (Surface.ROTATION_*) from the accelerometer's gravity vector, also
 * while the activity itself keeps one orientation. Only changes are reported.
 */
public class DeviceOrientationCatcher implements SensorEventListener {

    private static final int[] ROTATIONS = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180,
            Surface.ROTATION_270};

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    /** Degrees past the 45 degree boundary the device must tilt before a new rotation counts. */
    private final int mHysteresis;
    private OnChangedCallback mCallback;
    private int mRotation = -1;

    /**
     * @param hysteresis degrees past the half-way angle between two rotations needed to switch
     */
    public DeviceOrientationCatcher(Context context, int hysteresis) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mHysteresis = hysteresis;
    }

    public void setChangedCallback(OnChangedCallback callback) {
        mCallback = callback;
    }

    /**
     * @param sensorDelay a SensorManager.SENSOR_DELAY_* rate
     */
    public void startCatching(int sensorDelay) {
        if (mAccelerometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, sensorDelay);
        }
    }

    public void stopCatching() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        // Lying (nearly) flat the screen's up direction is undefined; keep the last rotation.
        if (x * x + y * y < SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH / 4) {
            return;
        }
        // 0 = upright, 90 = top to the left (x axis up), 180 = upside down, 270 = top to the right.
        double angle = (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
        int quadrant = (int) Math.round(angle / 90) % 4;
        double offCentre = Math.abs(angle - quadrant * 90);
        if (Math.min(offCentre, 360 - offCentre) > 45 - mHysteresis || ROTATIONS[quadrant] == mRotation) {
            return;
        }
        mRotation = ROTATIONS[quadrant];
        if (mCallback != null) {
            mCallback.onChanged(mRotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The rotation depends on the readings only.
    }

    public interface OnChangedCallback {
        void onChanged(int surfaceRotation);
    }
}
