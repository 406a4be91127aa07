/*
 * Tracks a Bluetooth headset and drives the SCO audio route through the AudioManager of the owning
 * VoiceUnit. Construction requests the HEADSET profile proxy; when it connects, the inner receiver
 * registers for headset and SCO broadcasts 200 ms later and keeps two flags, headset connected and
 * route active, current. startBluetoothRoute and stopBluetoothRoute hand a target state to
 * ScoStateChanger, which repeats the SCO request on the shared handler until the broadcast-driven
 * route flag matches or its attempts run out. Registered listeners hear about headset and route
 * changes, and unregisterReceiver tears all of this down.
 */
package cz.dorvezo.libsoftphone.internal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;

/**
 * Serves for execution of bluetooth operations and storing state of bluetooth routing
 */
@SuppressLint("MissingPermission")
class BluetoothSCO implements BluetoothAPI {

    public static final Log LOG = new Log(BluetoothSCO.class);
    private final VoiceUnit mVoiceUnit;
    private final BluetoothAdapter mBTAdapter;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; used to list connected
     * devices and closed in unregisterReceiver.
     */
    private BluetoothHeadset mBTHeadset;
    /**
     * Set as soon as a headset broadcast arrives, while the AudioManager and listeners learn of
     * the change 700 ms later.
     */
    private boolean mIsBTHeadsetConnected;
    /**
     * Changed only by SCO broadcasts and profile disconnection, never directly by the start and
     * stop calls; ScoStateChanger polls it.
     */
    private boolean mIsAudioRouteActive;
    /**
     * One object serves as both the profile ServiceListener and the broadcast receiver.
     */
    private final BluetoothReceiver mBTReceiver;
    /**
     * Guards unregistering, since Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean mIsReceiverRegistered;
    private final ScoStateChanger mStateChanger = new ScoStateChanger();
    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    private ArrayList<BluetoothEventReceiver> mReceivers;

    BluetoothSCO(VoiceUnit voiceUnit) throws BluetoothUnavailableException {
        mVoiceUnit = voiceUnit;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        // No adapter means the device has no Bluetooth, and callers get the checked exception
        // instead of an instance.
        if (mBTAdapter == null) {
            LOG.warning("Bluetooth - Device does not support bluetooth!");
            throw new BluetoothUnavailableException();
        }

        // A disabled adapter does not stop construction; it is only logged.
        if (!mBTAdapter.isEnabled()) {
            LOG.info("Bluetooth - Bluetooth adapter is not enabled");
        }

        mBTReceiver = new BluetoothReceiver();
        mIsBTHeadsetConnected = false;
        mIsAudioRouteActive = false;

        mReceivers = new ArrayList<>();
        // The proxy arrives later in onServiceConnected, so right after construction no headset is
        // reported even if one is connected.
        mBTAdapter.getProfileProxy(AndroidUtil.getContext(),
                mBTReceiver,
                BluetoothProfile.HEADSET);
    }

    /**
     * Receiver is called when bt route is changed or sco state changed.
     */
    public void registerReceiver(BluetoothEventReceiver receiver){
        mReceivers.add(receiver);
    }

    @Override
    public boolean isBluetoothRouteStarted() {
        return mIsAudioRouteActive;
    }

    @Override
    public boolean isBluetoothHeadsetAvailable() {
        return mIsBTHeadsetConnected;
    }

    /**
     * Closes the headset profile proxy and unregisters the broadcast receiver to prevent leaks. The
     * receiver is unregistered even when the proxy has already disconnected.
     */
    public void unregisterReceiver(){
        // Clearing listeners first means headset callbacks already posted with a delay find an
        // empty list and notify no one.
        mReceivers.clear();
        if (mBTHeadset != null) {
            mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadset);
        }
        if (mIsReceiverRegistered) {
            mIsReceiverRegistered = false;
            AndroidUtil.getApplicationContext().unregisterReceiver(mBTReceiver);
        }
    }

    /**
     * Starts the bluetooth SCO route
     */
    public void startBluetoothRoute() {
        LOG.info("Bluetooth - startBluetoothRoute()");

        // Reads the flag set by headset broadcasts, so a start before the receiver is registered,
        // at least 200 ms after the proxy connects, is dropped with only a warning.
        if (!isBluetoothHeadsetAvailable()) {
            LOG.warning("Bluetooth - No headset connected");
            return;
        }

        final AudioManager audioManager = mVoiceUnit.getAudioManager();
        // The mode is forced before SCO is requested and nothing here restores the previous mode
        // afterwards.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            LOG.warning("Bluetooth - AudioManager not in MODE_IN_COMMUNICATION! Setting now...");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        mStateChanger.change(true);
    }

    /**
     * Stops the bluetooth SCO route
     */
    public void stopBluetoothRoute() {
        LOG.info("Bluetooth - stopBluetoothRoute()");

        // While the route is not yet active this returns early, so a stop arriving during a start
        // that is still retrying does not cancel it.
        if (!mIsAudioRouteActive) return;

        LOG.info("Bluetooth - stopping bluetooth route");
        mStateChanger.change(false);
    }

    /**
     * Exception for unavailable bluetooth
     */
    class BluetoothUnavailableException extends Exception {
    }

    private class BluetoothReceiver extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A null action becomes an empty string because switching on a null String throws
            // NullPointerException.
            switch (action == null ? "" : action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra counts as disconnected; STATE_CONNECTING is ignored
                    // silently, while other states such as disconnecting are logged.
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        LOG.info("BluetoothReceiver - headset connected");
                        setBTHeadsetConnection(true);
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        LOG.info("BluetoothReceiver - headset disconnected");
                        setBTHeadsetConnection(false);
                    } else if (state != BluetoothHeadset.STATE_CONNECTING) {
                        LOG.warning("BluetoothReceiver - headset unknown state changed: " + state);
                    }
                    break;
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        LOG.info("BluetoothReceiver - headset SCO audio state connected - bluetooth route started");
                        setBTHeadsetScoConnection(true);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        LOG.info("BluetoothReceiver - headset SCO audio state disconnected - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                        // An SCO error is handled like a disconnect and marks the route inactive.
                        LOG.info("BluetoothReceiver - headset SCO audio state error - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);
                    } else {
                        LOG.warning("BluetoothReceiver - headset unknown SCO state changed: " + state);
                    }
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothHeadset.HEADSET) return;

            LOG.info("Bluetooth - HEADSET profile disconnected");
            // Clears headset and route state directly, without notifying listeners or changing the
            // AudioManager; the broadcast receiver stays registered.
            mBTHeadset = null;
            mIsBTHeadsetConnected = false;
            mIsAudioRouteActive = false;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothHeadset.HEADSET) return;

            LOG.info("Bluetooth - HEADSET profile connected");
            mBTHeadset = (BluetoothHeadset) proxy;

            LOG.info("Bluetooth - Registering receiver");
            // Registration is delayed a little bit after the profile connects
            AndroidUtil.handler.postDelayed(this::initializeReceiver, 200);
        }

        /**
         * Gets the IntentFilter for Bluetooth events
         */
        private IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            return filter;
        }

        /**
         * Registers the broadcast receiver and picks up an already connected headset
         */
        private void initializeReceiver() {
            // The proxy may disconnect during the 200 ms delay, and then nothing is registered.
            if (mBTHeadset == null) return;

            final IntentFilter intentFilter = getIntentFilter();
            AndroidUtil.getApplicationContext().registerReceiver(mBTReceiver, intentFilter);
            mIsReceiverRegistered = true;
            // A headset connected before registration may not be reported by a broadcast,
            // so the current state is read directly
            if (mBTHeadset.getConnectedDevices().size() > 0) {
                LOG.info("Bluetooth - From sticky state - bt headset connected");
                setBTHeadsetConnection(true);
            }
        }

        /**
         * Sets bluetooth headset connection and if is connection or disconnection sets the audio manager state
         *
         * @param connected true for connection of headset, false for disconnection
         */
        private void setBTHeadsetConnection(boolean connected) {
            mIsBTHeadsetConnected = connected;

            LOG.info("Bluetooth - Headset " + (connected ? "CONNECTED" : "DISCONNECTED"));
            AndroidUtil.handler.postDelayed(() -> {
                // The posted action uses the value captured when it was posted, so a quick connect
                // followed by a disconnect applies both, in order, each 700 ms after its
                // broadcast.
                mVoiceUnit.getAudioManager().setBluetoothScoOn(connected);
                for(BluetoothEventReceiver receiver : mReceivers){
                    if(connected) receiver.onBluetoothHeadsetConnected();
                    else receiver.onBluetoothHeadsetDisconnected();
                }
            }, 700);
        }

        /**
         * Sets bluetooth sco state
         *
         * @param sco true when the SCO audio route is active
         */
        private void setBTHeadsetScoConnection(boolean sco) {
            // Updated synchronously, which lets a pending ScoStateChanger run see the new route
            // state on its next check.
            mIsAudioRouteActive = sco;
            for(BluetoothEventReceiver receiver : mReceivers){
                if(sco) receiver.onAudioRouteStarted();
                else receiver.onAudioRouteStopped();
            }
        }
    }

    /**
     * Tries to start and stop Bluetooth SCO several times to be sure the change was reflected
     */
    private class ScoStateChanger
    {
        private static final int NUMBER_OF_ATTEMPTS = 20;
        private static final int ATTEMPT_DELAY = 200;
        /**
         * Above zero only while a retry chain is pending; change uses it to avoid starting a
         * second chain.
         */
        private int mAttemptsLeft = 0;
        /**
         * Target route state; it starts false to match the inactive route.
         */
        boolean mDesired;

        private void stop(boolean success)
        {
            if(success) {
                // The attempt count is derived from the remaining budget: success on the first run
                // leaves 20 and reports 20 - 20 + 1 = 1, while after one retry 19 remain and it
                // reports 2.
                LOG.info("Bluetooth - SCO update finished successfully in " +
                        (NUMBER_OF_ATTEMPTS - mAttemptsLeft + 1) +
                        " attempts. Current state: " +
                        mIsAudioRouteActive);

            } else {
                LOG.warning("Bluetooth - SCO update failed. Current state is: " + mIsAudioRouteActive);
            }
            mAttemptsLeft = 0;
            // Aligning the target with the actual state, also after a failure, lets a later change
            // with the same value run again instead of being skipped.
            mDesired = mIsAudioRouteActive;
        }

        private void run()
        {
            // State has been already reached, often by a broadcast after the previous attempt
            if(mDesired == mIsAudioRouteActive) {
                // onRouteChanged fires on every successful finish, including when a broadcast
                // already completed the change before this run.
                mVoiceUnit.onRouteChanged();
                stop(true);
                return;
            }

            if(mDesired) {
                // The SCO request is reissued on every attempt, not only the first.
                mVoiceUnit.getAudioManager().startBluetoothSco();
            } else {
                mVoiceUnit.getAudioManager().stopBluetoothSco();
            }

            // Success, SCO state has been changed
            if(isBluetoothRouteStarted() == mDesired) {
                // The route flag comes from broadcasts, so this check succeeds only if the flag
                // was already updated; otherwise success is caught by the first check of a later
                // run.
                mVoiceUnit.onRouteChanged();
                stop(true);
                return;
            }

            // No, try again if we are allowed
            if(--mAttemptsLeft > 0) {
                // Starting from a budget of 20, runs happen at 20 down to 1, so at most 20
                // requests with 19 waits of 200 ms, 3.8 s, before the failure is logged.
                AndroidUtil.handler.postDelayed(this::run, ATTEMPT_DELAY);
            } else {
                stop(false);
            }
        }

        private void change(boolean sco)
        {
            // Desired SCO state has been already reached
            if(mDesired == sco && mIsAudioRouteActive == sco) return;

            mDesired = sco;
            // A chain is already pending, so it is retargeted and its budget refilled instead of
            // starting another; the next scheduled run uses the new target.
            if(mAttemptsLeft > 0) {
                mAttemptsLeft = NUMBER_OF_ATTEMPTS;
                return;
            }
            mAttemptsLeft = NUMBER_OF_ATTEMPTS;
            // The first attempt runs synchronously, inside the start or stop call.
            run();
        }
    }
}
