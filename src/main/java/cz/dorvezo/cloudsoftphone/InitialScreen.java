package cz.dorvezo.cloudsoftphone;

/**
 * The first screen to show: the welcome wizard until the app is provisioned, then the main screen.
 */
public enum InitialScreen {
	/**
	 * Shown while the provisioned setting is empty.
	 */
	WELCOME_WIZARD,
	MAIN
}
