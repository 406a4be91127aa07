package cz.dorvezo.cloudsoftphone.browser;

/**
 * What the in-app browser reports its URL loads to. Injected; nothing calls it yet.
 */
public class UrlLoadingCallback {
}
