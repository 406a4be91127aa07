package cz.dorvezo.wizard;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentCollectionFactory;

/**
 * The welcome wizard; the factory of its pages is injected.
 */
public class WelcomeWizardActivity extends Activity {
    public CloudphoneWizardFragmentCollectionFactory mFragmentFactory;
}
