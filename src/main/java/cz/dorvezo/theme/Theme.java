package cz.dorvezo.theme;

import cz.dorvezo.app.Application;

/**
 * The app's look. A theme injects itself when created, so subclass fields set by the injector
 * must have no initialiser (it would run after the injection and overwrite it).
 */
public class Theme {
    public Theme() {
        Application.instance().getInjector().inject(this);
    }
}
