/*
 * Hosts the conferencing web page in a WebView and connects it to the softphone.
 * MessageChannelInterface hands the page's hello and token messages to this fragment. Replies go
 * out through a TogetherMessageSender that is built per view from the cloud id of mCidProvider, so
 * mCidProvider must be set before onCreateView runs. TogetherWebViewClient reports every page
 * start so the channel script can be injected again. Entering and leaving the conference toggles
 * mIsConferenceJoined, and leaveConference checks that flag before asking the page to leave when
 * the view is destroyed, the task is removed or a SIP call becomes established.
 */
package cz.dorvezo.softphone.jitsi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.widget.WebView;

public class TogetherFragment extends HomeFragment implements
        MessageChannelInterface.Listener,
        Listeners.OnNetworkChangeDetected,
        TogetherWebViewClient.Listener,
        TogetherConferenceStateProvider,
        Listeners.OnCallStateChanged,
        Application.OnTaskRemoved
{
    private static final Log LOG = new Log(TogetherFragment.class);
    public interface CloudIdProvider {
        String getCloudId();
    }

    public CloudIdProvider mCidProvider;
    private WebView mTogetherWebView;
    private TogetherMessageSender mMessageSender;
    /**
     * Subscription to SSO token changes; it is non-null only while a token message is waiting for
     * a refreshed token.
     */
    private Handle mSsoCallbackHandle;
    /**
     * True from onEnteringConference until onLeavingConference; isInConference reports it and
     * leaveConference is gated on it.
     */
    private boolean mIsConferenceJoined;
    /**
     * Set only here in onCreateView; onNetworkChangeDetected clears it after the first reload once
     * a network appears.
     */
    private boolean mNoNetworkAvailable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.together_fragment, container, false);

        mTogetherWebView = view.findViewById(R.id.together_webview);
        configureWebview();

        mMessageSender = new TogetherMessageSender(mCidProvider.getCloudId(), mTogetherWebView);
        mNoNetworkAvailable = Instance.Network.get() == Network.None;

        // Clears the cache, including files on disk, before loading, so the page is fetched anew
        // rather than served from cache.
        mTogetherWebView.clearCache(true);
        mTogetherWebView.loadUrl(SoftphoneGuiContext.instance().conferencingUIHost.get());
        
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        leaveConference();
        Application.onTaskRemoved.remove(this);
        GuiCallHandler.getInstance().unregisterTogetherStateProvider(this);
        // A token refresh still pending answers no page of a destroyed view.
        if (mSsoCallbackHandle != null) {
            mSsoCallbackHandle.close();
            mSsoCallbackHandle = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebview() {
        WebSettings settings = mTogetherWebView.getSettings();
        // The injected message channel script needs JavaScript to run.
        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Lets the page start audio or video playback without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // setup JS interface
        new MessageChannelInterface(this).addToWebView(mTogetherWebView);

        // setup WebClient to be able to run the Message Channel script.
        mTogetherWebView.setWebViewClient(new TogetherWebViewClient(this));
        mTogetherWebView.setWebChromeClient(new TogetherWebChromeClient());

        // Both registrations made here are undone in onDestroyView.
        Application.onTaskRemoved.add(this);
        GuiCallHandler.getInstance().registerTogetherStateProvider(this);
    }

    @Override
    public void onHelloMessage(final Json.Dict msg) {
        // The hello response is sent before the config message that carries the device performance
        // profile.
        mMessageSender.sendHelloResponse(msg);
        mMessageSender.sendConfigMessage(msg, TogetherUtil.getPerformanceProfile());
    }

    @Override
    public void onTokenMessage(final Json.Dict msg) {
        // An expired token is never sent. Instead, one change callback is registered if none is
        // pending, and a refresh is requested for every such message. The callback answers 50 ms
        // later with the then last known token and closes its own handle, so a later expiry
        // registers a new callback.
        if (SoftphoneGuiContext.instance().isSsoTokenExpired()) {
            if (mSsoCallbackHandle == null) {
                mSsoCallbackHandle = SoftphoneGuiContext.instance().addSsoTokenChangeCallback(() -> {
                            AndroidUtil.handler.postDelayed(() -> mMessageSender.sendTokenRequestResponse(
                                    msg, SoftphoneGuiContext.instance().lastKnownSsoToken.get()), 50);
                            if (mSsoCallbackHandle != null) {
                                mSsoCallbackHandle.close();
                                mSsoCallbackHandle = null;
                            }
                        });

            }
            SoftphoneGuiContext.instance().requestSsoToken();
        }
        else {
            mMessageSender.sendTokenRequestResponse(msg, SoftphoneGuiContext.instance().lastKnownSsoToken.get());
        }
    }

    @Override
    public void onEnteringConference() {
        mIsConferenceJoined = true;
        // Disconnect all SIP calls currently in a call
        CallUtil.terminateAllSipCalls();
    }

    @Override
    public void onLeavingConference() {
        mIsConferenceJoined = false;
    }

    @Override
    public boolean onBackPressed() {
        // Walks the WebView history first; the fragment's default back handling runs only when
        // there is no page left to go back to.
        if (mTogetherWebView.canGoBack()) {
            mTogetherWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        // Injects the channel script on every page start, including reloads, so each loaded page
        // can exchange messages.
        MessageChannelInterface.injectScriptInto(mTogetherWebView);
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State callState) {
        // SIP calls and the conference exclude each other: an established SIP call leaves the
        // conference, and entering the conference ends all SIP calls.
        if (callState == Call.State.Established) {
            leaveConference();
        }
    }

    @Override
    public void onTaskRemoved() {
        leaveConference();
    }

    private void leaveConference() {
        if (mIsConferenceJoined) {
            // Only asks the page to leave; mIsConferenceJoined stays true until the page reports
            // onLeavingConference.
            mMessageSender.sendLeaveRoomRequest();
        }
    }

    @Override
    public boolean isInConference() {
        return mIsConferenceJoined;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {

    }

    @Override
    public void onNetworkChangeDetected(@NonNull Network network) {
        // Reloads only on the first switch away from None after the view was created offline. The
        // flag is never set true again, so a later loss and return of the network does not reload.
        if (mNoNetworkAvailable && network != Network.None) {
            mNoNetworkAvailable = false;
            mTogetherWebView.reload();
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resize mode shrinks the page area when the soft keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

}
