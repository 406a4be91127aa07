/*
 * A Robolectric test of app start-up. It checks that the launcher intent opens HomeActivity, that
 * its home container holds TogetherFragment, and that the tab's web view loaded the conferencing
 * host set just before.
 */
package cz.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.jitsi.TogetherFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTogetherTabLoadingTheConferencingHost() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CloudphoneApplication);
        // The host must be set before the activity is built, so the tab reads it during setup.
        SoftphoneGuiContext.instance().conferencingUIHost.set("http://localhost/together");
        // Taking the intent from the package manager also checks which activity the launcher entry
        // points to.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dorvezo.gui");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof TogetherFragment);
        // The shadow records the URL last passed to the web view, with no network involved.
        assertEquals("http://localhost/together",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.together_webview)).getLastLoadedUrl());
    }
}
