package cz.dorvezo.softphone.jitsi;

import android.webkit.WebView;

import cz.dorvezo.ali.Json;

/**
 * Posts the app's messages to the Together page as window messages, JSON objects with a "type":
 * "helloResponse" (with "cloudId"), "config" (with "performanceProfile"), "tokenResponse" (with "token") and
 * "leaveRoom". A reply carries the "id" of the request it answers, if that had one.
 */
public class TogetherMessageSender {
    private final String mCloudId;
    private final WebView mWebView;

    public TogetherMessageSender(String cloudId, WebView webView) {
        mCloudId = cloudId;
        mWebView = webView;
    }

    public void sendHelloResponse(Json.Dict msg) {
        send(reply(msg, "helloResponse").put("cloudId", mCloudId));
    }

    public void sendConfigMessage(Json.Dict msg, String performanceProfile) {
        send(reply(msg, "config").put("performanceProfile", performanceProfile));
    }

    public void sendTokenRequestResponse(Json.Dict msg, String token) {
        send(reply(msg, "tokenResponse").put("token", token));
    }

    public void sendLeaveRoomRequest() {
        // Not a reply, so it never carries an id.
        send(new Json.Dict().put("type", "leaveRoom"));
    }

    private static Json.Dict reply(Json.Dict request, String type) {
        final Json.Dict reply = new Json.Dict().put("type", type);
        // An id of any JSON type is copied as is; without one the reply has no id.
        final Json id = request.get("id");
        if (id != null) {
            reply.put("id", id);
        }
        return reply;
    }

    private void send(Json.Dict msg) {
        // The dict's string form goes in as a JavaScript object literal; '*' posts whatever the
        // page's origin.
        mWebView.evaluateJavascript("window.postMessage(" + msg + ", '*')", null);
    }
}
