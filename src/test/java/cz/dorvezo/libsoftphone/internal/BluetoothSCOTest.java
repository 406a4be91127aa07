/*
 * Robolectric tests for the BluetoothAPI obtained from the app's VoiceUnit, together with the
 * AudioManager it drives. The application is created lazily and, by default, is HeadsetApp, which
 * installs a shadow headset as the adapter's HEADSET profile proxy before the real startup. Tests
 * move the main looper clock by exact milliseconds to pin timings: headset available after 200 ms,
 * SCO on by 900 ms, and a failure logged 3800 ms after a route starts. Headset and SCO changes
 * arrive as system broadcasts, and ShadowLog is searched for log messages.
 */
package cz.dorvezo.libsoftphone.internal;

import static android.bluetooth.BluetoothHeadset.*;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

// Lazy: the app starts when a test first asks for it.
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = BluetoothSCOTest.HeadsetApp.class)
public class BluetoothSCOTest {
    // The app on a device whose headset profile connects when asked for.
    public static class HeadsetApp extends CloudphoneApplication {
        /**
         * Made without a constructor through Shadow; tests reach it to add connected devices or
         * close the proxy.
         */
        final BluetoothHeadset mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);

        @Override
        public void onCreate() {
            // The proxy is set before super.onCreate so it is in place while the app starts up.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(HEADSET, mHeadset);
            super.onCreate();
        }
    }

    private BluetoothAPI mBt;
    private AudioManager mAudio;

    /**
     * With lazy loading, the first getApplication call in a test creates the app.
     */
    private static VoiceUnit unit() { return ((CloudphoneApplication) RuntimeEnvironment.getApplication()).getVoiceUnit(); }

    // Starts the app; a headset connects before the receiver registers, or none.
    private void start(boolean connected) {
        HeadsetApp app = (HeadsetApp) RuntimeEnvironment.getApplication();
        // The device is added before getBluetooth is first called, which is the
        // headset-before-receiver case.
        if (connected) shadowOf(app.mHeadset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        mBt = unit().getBluetooth();
        mAudio = unit().getAudioManager();
    }

    /**
     * idleFor advances the clock and runs only tasks due by then, which lets tests stop just short
     * of a deadline.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static void send(String action, String extra, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, state));
        // Zero-length idle delivers the broadcast to receivers on the main looper without moving
        // time.
        idle(0);
    }

    private static void headset(int state) { send(ACTION_CONNECTION_STATE_CHANGED, EXTRA_STATE, state); }
    private static void sco(int state) { send(ACTION_SCO_AUDIO_STATE_UPDATED, EXTRA_SCO_AUDIO_STATE, state); }
    /**
     * Prefix match against every captured log message.
     */
    private static boolean logged(String text) { return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(text)); }

    @Test
    public void routesAudioToHeadset() {
        start(true);
        // Not yet available on the first check; 200 ms later it is, while SCO only comes on after
        // another 700 ms.
        assertFalse(mBt.isBluetoothHeadsetAvailable());
        idle(200);
        assertTrue(mBt.isBluetoothHeadsetAvailable());
        assertFalse(mAudio.isBluetoothScoOn());
        idle(700);
        assertTrue(mAudio.isBluetoothScoOn());
        assertTrue(logged("Bluetooth headset available"));

        // Communication mode is set at once, but the route counts as started only after the SCO
        // connected broadcast.
        mBt.startBluetoothRoute();
        assertEquals(MODE_IN_COMMUNICATION, mAudio.getMode());
        idle(400);
        sco(SCO_AUDIO_STATE_CONNECTED);
        assertTrue(mBt.isBluetoothRouteStarted());
        assertTrue(logged("Audio route: Bluetooth headset"));
    }

    @Test
    @Config(application = CloudphoneApplication.class)
    public void appRunsWithoutAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(unit().getBluetooth());
    }

    @Test
    public void noHeadsetThenOneComesAndGoes() {
        start(false);
        idle(200);
        assertFalse(mBt.isBluetoothHeadsetAvailable());
        mBt.startBluetoothRoute();
        // With no headset, starting the route leaves the mode normal.
        assertEquals(MODE_NORMAL, mAudio.getMode());

        // A connection broadcast makes the headset available with no 200 ms wait; SCO follows 700
        // ms later.
        headset(STATE_CONNECTED);
        assertTrue(mBt.isBluetoothHeadsetAvailable());
        idle(700);
        assertTrue(mAudio.isBluetoothScoOn());
        headset(STATE_DISCONNECTED);
        assertFalse(mBt.isBluetoothHeadsetAvailable());
        idle(700);
        assertFalse(mAudio.isBluetoothScoOn());

        // Bluetooth is turned off: the profile proxy goes before the app cleans up
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(HEADSET, ((HeadsetApp) RuntimeEnvironment.getApplication()).mHeadset);
        // Unregistering after the proxy is gone must not fail, and later broadcasts must be
        // ignored.
        mBt.unregisterReceiver();
        headset(STATE_CONNECTED);
        assertFalse(mBt.isBluetoothHeadsetAvailable());
    }

    @Test
    public void retriesRunOutThenStop() {
        start(true);
        // 900 ms brings SCO on before the route starts, so the next wait times only the SCO
        // update.
        idle(900);
        mBt.startBluetoothRoute();
        // The failure log is absent at 3799 ms and present at 3800 ms.
        idle(3799);
        assertFalse(logged("Bluetooth - SCO update failed"));
        idle(1);
        assertTrue(logged("Bluetooth - SCO update failed"));

        // Even after a failure, a connected SCO broadcast followed by stop and disconnect leaves
        // the route stopped, with audio on the device.
        sco(SCO_AUDIO_STATE_CONNECTED);
        mBt.stopBluetoothRoute();
        sco(SCO_AUDIO_STATE_DISCONNECTED);
        assertFalse(mBt.isBluetoothRouteStarted());
        assertTrue(logged("Audio route: device"));

        mBt.unregisterReceiver();
        // Unregistering also closes the headset profile proxy.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(HEADSET));
        headset(STATE_CONNECTED);
        assertFalse(mBt.isBluetoothHeadsetAvailable());
    }
}
