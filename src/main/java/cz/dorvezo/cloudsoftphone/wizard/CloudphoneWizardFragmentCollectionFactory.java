package cz.dorvezo.cloudsoftphone.wizard;

/**
 * Makes the pages of the welcome wizard. Injected; nothing calls it yet.
 */
public class CloudphoneWizardFragmentCollectionFactory {
}
