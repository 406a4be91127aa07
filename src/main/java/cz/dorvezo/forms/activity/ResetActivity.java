package cz.dorvezo.forms.activity;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.reset.ResetContext;

/**
 * The reset screen; its reset context is injected.
 */
public class ResetActivity extends Activity {
	/**
	 * Stays null unless an injector sets it.
	 */
	public ResetContext mResetContext;
}
