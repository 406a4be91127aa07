package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.jitsi.TogetherFragment;

/**
 * The launcher: shows the home tab (TogetherFragment).
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // After a re-creation the fragment manager restores the tab itself.
        if (savedInstanceState == null) {
            // Added only on a fresh start, so no second TogetherFragment lands over the restored
            // one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new TogetherFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The shown tab gets Back first; the activity handles it only when the tab does not.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.home_container);
        // A tab that is not a HomeFragment never sees Back.
        if (shown instanceof HomeFragment && ((HomeFragment) shown).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
