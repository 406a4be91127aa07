package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;

/**
 * The start (login) activity; gets the app's context interface by injection.
 */
public class InitialActivityBase extends Activity {
	/**
	 * Filled by the injector, which Activity.onCreate runs before super.onCreate.
	 */
	public ContextInterface mLoginContext;
}
