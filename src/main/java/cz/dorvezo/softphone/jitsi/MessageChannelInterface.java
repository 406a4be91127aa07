package cz.dorvezo.softphone.jitsi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

/**
 * The channel from the Together page to the app. The page posts window messages, JSON objects with a "type":
 * "hello" (the page is ready), "tokenRequest" (asks for the sign-in token), "enteringConference" and
 * "leavingConference". The injected script forwards every window message here as JSON text; other types,
 * such as the app's own replies posted to the same window, are ignored.
 */
public class MessageChannelInterface {
    private static final Log LOG = new Log(MessageChannelInterface.class);
    private static final String NAME = "TogetherChannel";
    /**
     * The Installed flag on the window keeps a repeated injection from adding a second listener,
     * which would forward every message twice.
     */
    private static final String SCRIPT = "if (!window." + NAME + "Installed) { window." + NAME + "Installed = true;"
            + " window.addEventListener('message', function(e) { " + NAME + ".postMessage(JSON.stringify(e.data)); }); }";

    public interface Listener {
        void onHelloMessage(Json.Dict msg);

        void onTokenMessage(Json.Dict msg);

        void onEnteringConference();

        void onLeavingConference();
    }

    private final Listener mListener;

    public MessageChannelInterface(Listener listener) {
        mListener = listener;
    }

    public void addToWebView(WebView webView) {
        // Exposed to page script under NAME, which SCRIPT calls.
        webView.addJavascriptInterface(this, NAME);
    }

    public static void injectScriptInto(WebView webView) {
        webView.evaluateJavascript(SCRIPT, null);
    }

    /**
     * Called by the page script on a background thread; the listener is called on the main thread.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        final Json.Dict msg;
        try {
            // Text that Json.Dict.parse rejects is logged and dropped.
            msg = Json.Dict.parse(json);
        } catch (RuntimeException e) {
            LOG.warning("Ignoring a page message that is not a JSON object: " + json);
            return;
        }
        final String type = msg.getString("type");
        // Messages without a type are dropped here, before any main-thread work.
        if (type == null) {
            return;
        }
        // Parsing stays on the calling thread; only the dispatch moves to the main thread.
        AndroidUtil.handler.post(() -> {
            // Unknown types, including the app's own replies seen again by the listener, fall
            // through.
            switch (type) {
                case "hello":
                    mListener.onHelloMessage(msg);
                    break;
                case "tokenRequest":
                    mListener.onTokenMessage(msg);
                    break;
                case "enteringConference":
                    mListener.onEnteringConference();
                    break;
                case "leavingConference":
                    mListener.onLeavingConference();
                    break;
            }
        });
    }
}
