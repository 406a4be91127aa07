package cz.dorvezo.util.systemUIcontroller;

import android.view.View;
import android.view.WindowInsets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Hides and restores the system bars of a screen and reports the insets its root view gets.
 */
public abstract class SystemUIController {
    private MutableLiveData<WindowInsets> mSystemBarsInsets;

    public abstract void hideSystemBars();

    public abstract void restoreSystemBars();

    public abstract View getRootView();

    /** The root view's window insets; its insets listener is set up on the first call. */
    public LiveData<WindowInsets> getSystemBarsInsets() {
        if (mSystemBarsInsets == null) {
            mSystemBarsInsets = new MutableLiveData<>();
            View rootView = getRootView();
            rootView.setOnApplyWindowInsetsListener((view, insets) -> {
                mSystemBarsInsets.setValue(insets);
                return insets;
            });
            rootView.requestApplyInsets();
        }
        return mSystemBarsInsets;
    }
}
