/*
 * Forwards page start and page finish events from the WebView to a Listener; TogetherFragment uses
 * the start event to inject its message channel script.
 */
package cz.dorvezo.softphone.jitsi;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.CallSuper;

public class TogetherWebViewClient extends WebViewClient
{
    interface Listener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    /**
     * Receives both callbacks; it is set only in the constructor.
     */
    private Listener mListener;

    public TogetherWebViewClient(Listener listener){
        mListener = listener;
    }

    @Override
    @CallSuper
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        mListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        mListener.onPageFinished(view, url);
    }
}
