package cz.dorvezo.injector;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/**
 * Gives activities, fragments, themes and actions their collaborators when they are created. The
 * app installs a subclass that fills in its own types.
 */
public class SoftphoneInjector {

    /**
     * Dispatches on the concrete type; only WelcomeWizardActivity has a hook here.
     */
    public void injectActivity(Activity activity) {
        if (activity instanceof WelcomeWizardActivity) {
            injectWelcomeWizardActivity((WelcomeWizardActivity) activity);
        }
    }

    public void injectAction(Action action) {
        // No action type needs anything from the base injector.
    }

    /**
     * Subclasses extend injectFragment; an override that skips super loses the browser hook.
     */
    public void inject(Fragment fragment) {
        injectFragment(fragment);
    }

    /**
     * An override of injectTheme receives every theme passed here.
     */
    public void inject(Theme theme) {
        injectTheme(theme);
    }

    protected void injectFragment(Fragment fragment) {
        if (fragment instanceof BrowserFragment) {
            injectBrowserFragment((BrowserFragment) fragment);
        }
    }

    protected void injectTheme(Theme theme) {
        // No theme type needs anything from the base injector.
    }

    protected void injectWelcomeWizardActivity(WelcomeWizardActivity activity) {
        // Hook: the base has no wizard fragment factory; the app's injector installs its own.
    }

    protected void injectBrowserFragment(BrowserFragment fragment) {
        // Hook: the base has no URL loading callback; the app's injector installs its own.
    }
}
