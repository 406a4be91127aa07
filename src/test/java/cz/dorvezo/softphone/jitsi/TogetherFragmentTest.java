/*
 * Robolectric tests for TogetherFragment, HomeActivity's screen that loads the conferencing web UI
 * in a WebView. A WebView shadow records every script passed to evaluateJavascript, so the tests
 * can read what the app sends to the page as window.postMessage calls. Messages from the page are
 * simulated by calling the JavaScript interface registered as "TogetherChannel" with a JSON type
 * and id. The tests cover the hello and config handshake, SSO token replies and their timing,
 * leaving the room only while in a conference, reloading once on the first network, and back
 * navigation through web history.
 */
package cz.dorvezo.softphone.jitsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.TaskRemovedService;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TogetherFragmentTest.Js.class)
public class TogetherFragmentTest {
    /** Keeps every script the view evaluates. */
    @Implements(WebView.class)
    public static class Js extends ShadowWebView {
        /**
         * Holds scripts in order of evaluation; the shadow never runs them or calls their
         * callbacks.
         */
        final List<String> all = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String s, ValueCallback<String> c) {
            all.add(s);
        }
    }

    private ActivityController<HomeActivity> mActivity;
    private WebView mView;

    private void start() {
        // Set before the activity is built, so the fragment loads this host and answers hello with
        // this cloud id.
        CloudphoneContext.instance().provCode.set("cid7");
        CloudphoneContext.instance().conferencingUIHost.set("http://localhost/together");
        mActivity = Robolectric.buildActivity(HomeActivity.class).setup();
        mView = mActivity.get().findViewById(R.id.together_webview);
    }

    private void post(String type, int id) {
        ((MessageChannelInterface) shadowOf(mView).getJavascriptInterface("TogetherChannel"))
                .postMessage("{\"type\":\"" + type + "\",\"id\":" + id + "}");
        idle(0);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> sent(String type) {
        List<String> out = new ArrayList<>();
        for (String s : ((Js) Shadow.extract(mView)).all) {
            // Matches scripts whose JSON carries the given type, wherever they appear in the call.
            if (s.contains("{\"type\":\"" + type + "\"")) {
                out.add(s);
            }
        }
        return out;
    }

    private static String token() {
        return CloudphoneContext.instance().lastKnownSsoToken.get();
    }

    private void check(String type, int id, String key, String value) {
        // Requires exactly one script of that type, in this exact form, including the '*' target
        // origin.
        assertEquals("[window.postMessage({\"type\":\"" + type + "\",\"id\":" + id + ",\"" + key + "\":\"" + value + "\"}, '*')]",
                sent(type).toString());
    }

    @Test
    public void launcherAnswersHelloAndToken() {
        start();
        assertTrue(mActivity.get().getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof TogetherFragment);
        assertTrue(mView.getSettings().getJavaScriptEnabled());
        assertEquals("http://localhost/together", shadowOf(mView).getLastLoadedUrl());
        assertTrue(shadowOf(mView).wasClearCacheCalled());
        // The shadow does not drive page callbacks, so onPageStarted is called directly; the first
        // script it evaluates must set up TogetherChannel.postMessage.
        shadowOf(mView).getWebViewClient().onPageStarted(mView, "http://localhost/together", null);
        assertTrue(((Js) Shadow.extract(mView)).all.get(0).contains("TogetherChannel.postMessage"));

        post("hello", 1);
        check("helloResponse", 1, "cloudId", "cid7");
        // Both replies echo request id 1: helloResponse with the cloud id, and config with the low
        // performance profile.
        check("config", 1, "performanceProfile", "low");

        // The token is requested ahead of time, so after 100 ms the reply carries the stored
        // token.
        CloudphoneContext.instance().requestSsoToken();
        idle(100);
        post("tokenRequest", 2);
        check("tokenResponse", 2, "token", token());
    }

    @Test
    public void expiredTokenIsAnsweredOnceAfterTheNewOne() {
        start();
        AtomicInteger answers = new AtomicInteger();
        // Counts token changes, so the test can see when the single refresh happens.
        CloudphoneContext.instance().addSsoTokenChangeCallback(answers::incrementAndGet);
        post("tokenRequest", 1);
        post("tokenRequest", 2);
        // With no token yet, two requests cause one refresh by 149 ms, but no reply until 150 ms.
        idle(149);
        assertEquals(1, answers.get());
        assertTrue(sent("tokenResponse").isEmpty());
        idle(1);
        String token = token();
        // Only request 1 is answered, and a later refresh 200 ms on sends nothing more.
        check("tokenResponse", 1, "token", token);
        CloudphoneContext.instance().requestSsoToken();
        idle(200);
        check("tokenResponse", 1, "token", token);
    }

    @Test
    public void leavesTheRoomOnlyWhileInAConference() {
        start();
        CallEvent call = new CallEvent("1");
        Instance.Calls.add(call);
        // Runs two events, an established call and a removed task, each of which could send
        // leaveRoom.
        Runnable triggers = () -> {
            Instance.Calls.setState(new CallEvent("1"), Call.State.Established);
            Robolectric.buildService(TaskRemovedService.class).get().onTaskRemoved(null);
        };
        triggers.run();
        // Outside a conference, neither event sends leaveRoom.
        assertTrue(sent("leaveRoom").isEmpty());

        post("enteringConference", 1);
        // Entering a conference clears the current call and sets the handler's conference flag,
        // after which each event sends leaveRoom, two in total.
        assertNull(Instance.Calls.getCurrent());
        assertTrue(GuiCallHandler.getInstance().isInTogetherConference());
        triggers.run();
        assertEquals(2, sent("leaveRoom").size());

        // After leaving, the events send nothing; entering again and destroying the activity sends
        // a third and clears the flag.
        post("leavingConference", 2);
        assertFalse(GuiCallHandler.getInstance().isInTogetherConference());
        triggers.run();
        post("enteringConference", 3);
        mActivity.destroy();
        assertEquals(3, sent("leaveRoom").size());
        assertFalse(GuiCallHandler.getInstance().isInTogetherConference());
    }

    @Test
    public void firstNetworkReloadsOnce() {
        ConnectivityManager manager = AndroidUtil.getApplicationContext().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager cm = shadowOf(manager);
        // The network starts inactive, so only the first change after it becomes active reloads
        // the page; a later switch to Wi-Fi does not reload again.
        cm.setDefaultNetworkActive(false);
        start();
        cm.setDefaultNetworkActive(true);
        networkChanged(manager);
        assertEquals(1, shadowOf(mView).getReloadInvocations());
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        cm.setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        networkChanged(manager);
        assertEquals(1, shadowOf(mView).getReloadInvocations());
    }

    /** Tells the registered network callbacks, as the device does. */
    private static void networkChanged(ConnectivityManager manager) {
        // The shadow does not call back by itself, so each registered callback receives the active
        // network and its current capabilities.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), manager.getNetworkCapabilities(manager.getActiveNetwork()));
        }
        idle(0);
    }

    @Test
    public void backWalksWebHistoryFirst() {
        start();
        // Two history entries let the first back press go back in the WebView without finishing;
        // the second press finishes the activity.
        shadowOf(mView).pushEntryToHistory("http://localhost/a");
        shadowOf(mView).pushEntryToHistory("http://localhost/b");
        mActivity.get().onBackPressed();
        assertEquals(1, shadowOf(mView).getGoBackInvocations());
        assertFalse(mActivity.get().isFinishing());
        mActivity.get().onBackPressed();
        assertTrue(mActivity.get().isFinishing());
    }
}
