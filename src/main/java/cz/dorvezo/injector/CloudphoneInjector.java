/*
 * Extends the softphone injector with cloud-phone wiring. After the parent has handled an
 * activity, fragment, theme or action, the concrete type is checked and cloud-phone collaborators
 * are assigned to that object's fields. Two parent hooks, for the welcome wizard and the browser
 * fragment, are replaced outright. Each injection builds new collaborator instances for the object
 * it handles.
 */
package cz.dorvezo.injector;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.UrlCommandActivity;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.cloudsoftphone.reprovision.ReprovisionContext;
import cz.dorvezo.cloudsoftphone.reset.ResetContext;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentCollectionFactory;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.ReprovisionAction;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.jitsi.TogetherFragment;
import cz.dorvezo.theme.CloudphoneTheme;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class CloudphoneInjector extends SoftphoneInjector {

    @Override
    public void injectActivity(Activity activity) {
        // The parent runs first, so any field it also sets on the same object is overwritten
        // below.
        super.injectActivity(activity);
        // The chain is exclusive: only the first matching type is injected.
        if (activity instanceof InitialActivityBase) {
            injectLoginActivity((InitialActivityBase) activity);
        } else if (activity instanceof ResetActivity) {
            injectResetActivity((ResetActivity) activity);
        } else if (activity instanceof UrlCommandActivity) {
            injectUrlCommandActivity((UrlCommandActivity) activity);
        }
    }

    @Override
    protected void injectFragment(Fragment fragment) {
        super.injectFragment(fragment);
        if (fragment instanceof CloudEulaFragment) {
            injectCloudEulaFragment((CloudEulaFragment) fragment);
        } else if (fragment instanceof TogetherFragment) {
            injectTogetherFragment((TogetherFragment) fragment);
        }
    }

    @Override
    protected void injectTheme(Theme theme) {
        super.injectTheme(theme);
        if (theme instanceof CloudphoneTheme) {
            injectCloudphoneTheme((CloudphoneTheme) theme);
        }
    }

    @Override
    public void injectAction(Action action) {
        super.injectAction(action);
        if (action instanceof ReprovisionAction) {
            injectReprovisionAction((ReprovisionAction) action);
        }
    }

    private void injectCloudphoneTheme(CloudphoneTheme theme) {
        // The theme, login activity and URL command activity each get their own
        // CloudphoneContextInterface instance.
        theme.mContextInterface = new CloudphoneContextInterface();
    }

    private void injectCloudEulaFragment(CloudEulaFragment fragment) {
        // The lambda reads the EULA URL and substitutes its parameters on each call, not at
        // injection time, so later changes in CloudphoneContext are picked up.
        fragment.mCallback = () -> CloudphoneContext.instance().replaceUrlParams(CloudphoneContext.instance().eulaUrl.get());
    }

    private void injectTogetherFragment(TogetherFragment fragment) {
        // Returns the provisioning code current at each call rather than a value captured here.
        fragment.mCidProvider = () -> CloudphoneContext.instance().provCode.get();
    }

    private void injectLoginActivity(InitialActivityBase activity) {
        activity.mLoginContext = new CloudphoneContextInterface();
    }

    /**
     * Does not call super, so the parent's version of this hook never runs for cloud-phone builds.
     */
    @Override
    protected void injectWelcomeWizardActivity(WelcomeWizardActivity activity) {
        activity.mFragmentFactory = new CloudphoneWizardFragmentCollectionFactory();
    }

    private void injectResetActivity(ResetActivity activity) {
        activity.mResetContext = new ResetContext();
    }

    private void injectUrlCommandActivity(UrlCommandActivity activity) {
        activity.mContextInterface = new CloudphoneContextInterface();
        // URL command handling needs both the context interface and the cloud-phone command
        // processor, created fresh per activity.
        activity.mAndroidUrlCommandProcessor = new CloudphoneAndroidUrlCommandProcessor();
    }

    /**
     * Also skips the parent's version, giving every browser fragment its own UrlLoadingCallback.
     */
    @Override
    protected void injectBrowserFragment(BrowserFragment fragment) {
        fragment.mUrlLoadingCallback = new UrlLoadingCallback();
    }

    private void injectReprovisionAction(ReprovisionAction action) {
        // Each reprovision action gets its own ReprovisionContext.
        action.mReprovisioningContext = new ReprovisionContext();
    }
}
