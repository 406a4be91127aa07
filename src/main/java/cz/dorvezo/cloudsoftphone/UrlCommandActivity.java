package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;

/**
 * Receives the app's URL commands; its collaborators are injected.
 */
public class UrlCommandActivity extends Activity {
	/**
	 * Both fields are filled by injection in Activity.onCreate and are null before it.
	 */
	public ContextInterface mContextInterface;
	public CloudphoneAndroidUrlCommandProcessor mAndroidUrlCommandProcessor;
}
