package cz.dorvezo.cloudsoftphone.reset;

/**
 * What the reset screen works with. Injected; nothing calls it yet.
 */
public class ResetContext {
}
