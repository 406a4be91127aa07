package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's web view, inflated from layouts.
 */
public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
