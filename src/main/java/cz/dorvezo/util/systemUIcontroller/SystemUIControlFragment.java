package cz.dorvezo.util.systemUIcontroller;

import androidx.fragment.app.Fragment;

/**
 * A fragment whose activity controls the system bars; implement it on an androidx Fragment.
 */
public interface SystemUIControlFragment {
    /** The fragment's activity, which must implement {@link SystemUIControlActivity}. */
    default SystemUIControlActivity getSystemUIControlProvider() {
        return (SystemUIControlActivity) ((Fragment) this).requireActivity();
    }
}
