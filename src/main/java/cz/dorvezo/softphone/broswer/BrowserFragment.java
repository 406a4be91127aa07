package cz.dorvezo.softphone.broswer;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;

/**
 * The in-app browser; its URL loading callback is injected.
 */
public class BrowserFragment extends Fragment {
    /**
     * Stays null unless the app's injector sets it; the base injector leaves it.
     */
    public UrlLoadingCallback mUrlLoadingCallback;
}
