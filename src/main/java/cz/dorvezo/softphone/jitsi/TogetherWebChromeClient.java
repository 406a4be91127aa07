/*
 * Web chrome client for the conference WebView that answers the page's media permission requests
 * itself.
 */
package cz.dorvezo.softphone.jitsi;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Grants the conference page the camera and microphone it asks for; other resources are not granted.
 */
public class TogetherWebChromeClient extends WebChromeClient {
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                granted.add(resource);
            }
        }
        // When nothing matches, the request is denied rather than granted with an empty list. A
        // request for video capture plus any other resource grants video only.
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
