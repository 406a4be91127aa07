/*
 * Sets the app up at process start. It creates the context, which becomes GuiContext.instance(),
 * installs the injector, then the theme, call handler interface and voice unit, and starts
 * TaskRemovedService. It chooses the first screen from the stored provisioned mark and holds the
 * reset that wipes settings, the provisioning file and the theme directory.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.app.NotificationManager;
import android.content.Intent;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.TaskRemovedService;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.Setting;
import cz.dorvezo.injector.CloudphoneInjector;
import cz.dorvezo.libsoftphone.internal.VoiceUnit;
import cz.dorvezo.softphone.call.AppCallHandlerInterface;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.theme.CloudphoneTheme;

import java.io.File;

public class CloudphoneApplication extends Application {
	/** Non-empty once the app has been provisioned. */
	private final Setting mProvisioned = new Setting("provisioned", "");
	private VoiceUnit mVoiceUnit;

	public static CloudphoneApplication instance() {
		return (CloudphoneApplication) Application.instance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the injector because its constructor makes it GuiContext.instance(),
		// which CloudphoneContext.instance() and resetIfRequested read.
		new CloudphoneContext();
		setInjector(new CloudphoneInjector());
		// The theme injects itself, so it comes after the injector.
		new CloudphoneTheme();
		GuiCallHandler.getInstance().setAppInterface(new AppCallHandlerInterface());
		mVoiceUnit = new VoiceUnit(this);
		startService(new Intent(this, TaskRemovedService.class));
	}

	public VoiceUnit getVoiceUnit() {
		return mVoiceUnit;
	}

	public void onProvisioned() {
		mProvisioned.set("1");
	}

	public InitialScreen getInitialScreen() {
		// The default empty value, kept until onProvisioned stores "1", means the wizard; any
		// other value means the main screen.
		return mProvisioned.get().isEmpty() ? InitialScreen.WELCOME_WIZARD : InitialScreen.MAIN;
	}

	public File getProvisioningFile() {
		return new File(getFilesDir(), "provisioning.xml");
	}

	public File getThemePath() {
		return new File(getFilesDir(), "theme");
	}

	public void resetIfRequested() {
		// Any non-empty value counts as a request, such as the "1" that handleUrlCommand stores.
		if (!CloudphoneContext.instance().resetRequested.get().isEmpty()) {
			onReset();
		}
	}

	/** Clears every setting (the provisioned and reset marks too), the provisioning file and the theme. */
	public void onReset() {
		// apply() writes to disk in the background, but reads made afterwards already see the
		// cleared values.
		Setting.preferences().edit().clear().apply();
		getProvisioningFile().delete();
		deleteRecursively(getThemePath());
	}

	public void cancelAllNotifications() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	private static void deleteRecursively(File file) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and delete removes the file itself.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
