package cz.dorvezo.app;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Base fragment: injects itself on attach and, while started, is registered with the engine
 * for the Listeners.* interfaces it implements.
 */
public class Fragment extends androidx.fragment.app.Fragment {

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Application.instance().getInjector().inject(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Instance.Events.register(this);
    }

    @Override
    public void onStop() {
        Instance.Events.unregister(this);
        super.onStop();
    }

    /** @return true if the fragment handled Back itself */
    public boolean onBackPressed() {
        return false;
    }
}
