/*
 * Robolectric tests that check objects receive their dependencies, by reading package-visible
 * fields after Android or the test has built them. The first test shows that TogetherFragment's
 * cloud id provider and CloudEulaFragment's EULA callback read CloudphoneContext when they are
 * called: provCode changes after both exist, and the new value appears. The second drives the
 * ContextInterface held by InitialActivityBase through external provisioning, the initial screen,
 * URL commands, reset, and notification clearing. The third only checks that fields are set, or
 * that they hold the Cloudphone implementations.
 */
package cz.dorvezo.injector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.UrlCommandActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentCollectionFactory;
import cz.dorvezo.forms.action.ReprovisionAction;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.jitsi.TogetherFragment;
import cz.dorvezo.theme.CloudphoneTheme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudphoneInjectorTest {
    /**
     * setup() runs create, start and resume, so anything set during those lifecycle steps is in
     * place before fields are read.
     */
    private static <T extends AppCompatActivity> T build(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static <T extends Fragment> T add(AppCompatActivity activity, T fragment) {
        // Added without a container and committed with commitNow, so the fragment is attached
        // before the call returns.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        return fragment;
    }

    @Test
    public void fragmentsReadProvisioningWhenCalled() {
        CloudphoneContext context = CloudphoneContext.instance();
        context.provCode.set("p1");
        // %provCode% is replaced with the current code, and the unknown %none% becomes empty, as
        // the assertion at the end of this test shows.
        context.eulaUrl.set("http://localhost/eula?c=%provCode%&x=%none%");
        HomeActivity home = build(HomeActivity.class);
        // HomeActivity's home container holds a TogetherFragment in this setup.
        TogetherFragment together = (TogetherFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_container);
        CloudEulaFragment eula = add(home, new CloudEulaFragment());
        context.provCode.set("p2");
        assertEquals("p2", together.mCidProvider.getCloudId());
        assertEquals("http://localhost/eula?c=p2&x=", eula.mCallback.getEulaUrl());
    }

    @Test
    public void contextInterfaceProvisionsAndResets() throws Exception {
        CloudphoneApplication app = CloudphoneApplication.instance();
        ContextInterface ci = build(InitialActivityBase.class).mLoginContext;
        // The plain external variant sets the code but writes no file; the global variant writes
        // the file under a provisioning root, keeping the ampersand escaped.
        ci.setExternalProvisioning(Xml.parse("<prov><provCode>ABC</provCode></prov>"));
        assertEquals("ABC", ci.getProvisioningCode());
        File prov = ci.getProvisioningFile();
        assertFalse(prov.exists());
        ci.setGlobalExternalProvisioning(Xml.parse("<prov><provCode>D&amp;F</provCode></prov>"));
        assertEquals("D&F", ci.getProvisioningCode());
        assertEquals("<provisioning><provCode>D&amp;F</provCode></provisioning>", new String(Files.readAllBytes(prov.toPath())));
        // The downloaded theme zip sits directly in the app's files directory.
        assertEquals(app.getFilesDir(), ci.getDownloadedThemeZip().getParentFile());
        // A nested file under the theme path, so the reset must remove a non-empty directory tree.
        File theme = new File(ci.getThemePath(), "a/b.png");
        assertTrue(theme.getParentFile().mkdirs() && theme.createNewFile());

        assertEquals(InitialScreen.WELCOME_WIZARD, ci.getInitialScreen());
        ci.onProvisioned();
        assertEquals(InitialScreen.MAIN, ci.getInitialScreen());
        // A command other than reset is not handled, and resetIfRequested then leaves the MAIN
        // screen alone.
        assertFalse(ci.handleUrlCommand("cloudphone://call"));
        ci.resetIfRequested();
        assertEquals(InitialScreen.MAIN, ci.getInitialScreen());
        // "reset" is accepted but only takes effect in resetIfRequested: welcome wizard, empty
        // code, and both the provisioning file and theme directory gone.
        assertTrue(ci.handleUrlCommand("reset"));
        ci.resetIfRequested();
        assertEquals(InitialScreen.WELCOME_WIZARD, ci.getInitialScreen());
        assertEquals("", ci.getProvisioningCode());
        assertFalse(prov.exists() || ci.getThemePath().exists());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted through the system service so the shadow's list shows whether
        // cancelAllNotifications cleared it.
        nm.notify(1, new Notification());
        ci.cancelAllNotifications();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void injectsActivitiesBrowserThemeAndAction() {
        assertNotNull(build(ResetActivity.class).mResetContext);
        UrlCommandActivity url = build(UrlCommandActivity.class);
        assertTrue(url.mContextInterface instanceof CloudphoneContextInterface);
        assertNotNull(url.mAndroidUrlCommandProcessor);
        assertTrue(build(WelcomeWizardActivity.class).mFragmentFactory instanceof CloudphoneWizardFragmentCollectionFactory);
        // BrowserFragment is added to a live HomeActivity before its callback field is read.
        assertNotNull(add(build(HomeActivity.class), new BrowserFragment()).mUrlLoadingCallback);
        // Both objects are made with new rather than by Android, yet their fields are expected to
        // be filled.
        assertTrue(new CloudphoneTheme().mContextInterface instanceof CloudphoneContextInterface);
        assertNotNull(new ReprovisionAction().mReprovisioningContext);
    }
}
