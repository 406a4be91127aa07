package cz.dorvezo.util.systemUIcontroller;

/**
 * An activity that lets its fragments control the system bars.
 */
public interface SystemUIControlActivity {
    SystemUIController getSystemUIController();
}
