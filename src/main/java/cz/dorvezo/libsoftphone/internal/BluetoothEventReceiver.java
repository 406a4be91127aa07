package cz.dorvezo.libsoftphone.internal;

/**
 * Told of Bluetooth headset connection and SCO audio route changes.
 */
public interface BluetoothEventReceiver {

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    /**
     * Route callbacks report SCO audio, apart from the headset connection.
     */
    void onAudioRouteStarted();

    void onAudioRouteStopped();
}
