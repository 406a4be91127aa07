package cz.dorvezo.content;

import cz.dorvezo.softphone.call.GuiCallHandler;

/**
 * The app's settings and services. The application creates one object; its constructor makes it
 * the instance() of this class and of every subclass.
 */
public class GuiContext {
	private static GuiContext sInstance;

	public final Setting recordingStorage = new Setting("recordingStorage", "%recording(internal)%");

	public GuiContext() {
		// The object constructed last wins and replaces the earlier one for every caller.
		sInstance = this;
	}

	public static GuiContext instance() {
		return sInstance;
	}

	public GuiCallHandler getCallHandler() {
		// The same handler whichever context asks.
		return GuiCallHandler.getInstance();
	}
}
