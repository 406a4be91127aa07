package cz.dorvezo.softphone.app;

import cz.dorvezo.app.Fragment;

/**
 * A tab of the launcher activity. When it is shown, the window takes its soft input mode.
 */
public abstract class HomeFragment extends Fragment {
    /** A WindowManager.LayoutParams.SOFT_INPUT_* mode. */
    protected abstract int getSoftInputMode();

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so a tab gets its mode back after another tab changed it.
        requireActivity().getWindow().setSoftInputMode(getSoftInputMode());
    }
}
