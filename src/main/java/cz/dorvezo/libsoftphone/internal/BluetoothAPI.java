package cz.dorvezo.libsoftphone.internal;

/**
 * Bluetooth headset audio routing, as offered outside this package.
 */
public interface BluetoothAPI {

    boolean isBluetoothHeadsetAvailable();

    /**
     * Whether call audio currently goes to the headset.
     */
    boolean isBluetoothRouteStarted();

    /** Routes call audio to the connected headset (SCO). */
    void startBluetoothRoute();

    /**
     * Ends the SCO route started by startBluetoothRoute.
     */
    void stopBluetoothRoute();

    /** The receiver is told of headset connection and route changes. */
    void registerReceiver(BluetoothEventReceiver receiver);

    /** Drops all receivers and releases the headset profile. */
    void unregisterReceiver();
}
