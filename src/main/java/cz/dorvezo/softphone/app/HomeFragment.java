package cz.dorvezo.softphone.app;

import android.view.Window;

import cz.dorvezo.app.Fragment;

/**
 * A tab of the launcher activity. While it is shown, the window uses its soft input mode.
 */
public abstract class HomeFragment extends Fragment {
    private int mPreviousSoftInputMode;

    /** A WindowManager.LayoutParams.SOFT_INPUT_* mode. */
    protected abstract int getSoftInputMode();

    @Override
    public void onResume() {
        super.onResume();
        Window window = requireActivity().getWindow();
        mPreviousSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(getSoftInputMode());
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().setSoftInputMode(mPreviousSoftInputMode);
    }
}
