package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * The call audio: holds the AudioManager and the Bluetooth routing, and hears of its changes.
 */
public class VoiceUnit implements BluetoothEventReceiver {

    private static final Log LOG = new Log(VoiceUnit.class);
    private final AudioManager mAudioManager;
    @Nullable
    private BluetoothSCO mBluetooth;

    public VoiceUnit(@NonNull Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // On failure mBluetooth stays null, so getBluetooth() returns null and every route
            // check reads as device.
            mBluetooth = new BluetoothSCO(this);
            mBluetooth.registerReceiver(this);
        } catch (BluetoothSCO.BluetoothUnavailableException e) {
            // Calls then keep to the device's own audio route.
            LOG.warning("Bluetooth routing unavailable");
        }
    }

    @NonNull
    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /** The Bluetooth routing, null when the device has no Bluetooth. */
    @Nullable
    public BluetoothAPI getBluetooth() {
        return mBluetooth;
    }

    /**
     * Reads the route at call time, so it logs the state after the change; null Bluetooth logs the
     * device route.
     */
    void onRouteChanged() {
        LOG.info("Audio route: " + (mBluetooth != null && mBluetooth.isBluetoothRouteStarted() ? "Bluetooth headset" : "device"));
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        LOG.info("Bluetooth headset available");
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        LOG.info("Bluetooth headset gone");
    }

    @Override
    public void onAudioRouteStarted() {
        onRouteChanged();
    }

    @Override
    public void onAudioRouteStopped() {
        onRouteChanged();
    }
}
