package cz.dorvezo.cloudsoftphone.content;

/**
 * Processes the app's Android URL commands. Injected; nothing calls it yet.
 */
public class CloudphoneAndroidUrlCommandProcessor {
}
