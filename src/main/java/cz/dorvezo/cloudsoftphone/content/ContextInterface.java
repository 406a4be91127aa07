/*
 * Provisioning, theme, first-screen, reset, notification and URL command operations that the start
 * and URL command activities reach through an injected object.
 */
package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;

import java.io.File;

/**
 * What the start, provisioning and reset screens need from the app.
 */
public interface ContextInterface {
	void setExternalProvisioning(Xml xml);

	void setGlobalExternalProvisioning(Xml xml);

	void onProvisioned();

	File getDownloadedThemeZip();

	InitialScreen getInitialScreen();

	File getProvisioningFile();

	File getThemePath();

	void resetIfRequested();

	void onReset();

	void cancelAllNotifications();

	boolean handleUrlCommand(String uri);

	String getProvisioningCode();
}
