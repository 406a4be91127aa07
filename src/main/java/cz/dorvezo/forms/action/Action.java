package cz.dorvezo.forms.action;

import cz.dorvezo.app.Application;

/**
 * An action of a form. It injects itself when created, so subclass fields set by the injector
 * must have no initialiser (it would run after the injection and overwrite it).
 */
public class Action {
	public Action() {
		// Needs the application's injector set; the injector sees the object before any subclass
		// constructor body runs.
		Application.instance().getInjector().injectAction(this);
	}
}
