/*
 * Implements ContextInterface by forwarding each call to one of two singletons, and keeps no state
 * of its own. Provisioning setters, the downloaded theme zip, URL commands and the provisioning
 * code go to CloudphoneContext, either statically or through its instance. Lifecycle events,
 * reset, notifications and the initial screen, provisioning file and theme path lookups go to
 * CloudphoneApplication.instance().
 */
package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.io.File;

public class CloudphoneContextInterface implements ContextInterface {
	@Override
	public void setExternalProvisioning(Xml xml) {
		CloudphoneContext.setExternalProvisioning(xml);
	}

	@Override
	public void setGlobalExternalProvisioning(Xml xml) {
		CloudphoneContext.setGlobalExternalProvisioning(xml);
	}

	@Override
	public void onProvisioned() {
		CloudphoneApplication.instance().onProvisioned();
	}

	@Override
	public File getDownloadedThemeZip() {
		return CloudphoneContext.getDownloadedThemeZip();
	}

	@Override
	public InitialScreen getInitialScreen() {
		return CloudphoneApplication.instance().getInitialScreen();
	}

	@Override
	public File getProvisioningFile() {
		return CloudphoneApplication.instance().getProvisioningFile();
	}

	@Override
	public File getThemePath() {
		return CloudphoneApplication.instance().getThemePath();
	}

	@Override
	public void resetIfRequested() {
		CloudphoneApplication.instance().resetIfRequested();
	}

	@Override
	public void onReset() {
		CloudphoneApplication.instance().onReset();
	}

	@Override
	public void cancelAllNotifications() {
		CloudphoneApplication.instance().cancelAllNotifications();
	}

	@Override
	public boolean handleUrlCommand(String uri) {
		return CloudphoneContext.instance().handleUrlCommand(uri);
	}

	@Override
	public String getProvisioningCode() {
		// Reads the context's provCode value at call time rather than keeping a copy in this
		// object.
		return CloudphoneContext.instance().provCode.get();
	}
}
