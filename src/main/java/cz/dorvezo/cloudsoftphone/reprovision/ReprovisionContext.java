package cz.dorvezo.cloudsoftphone.reprovision;

/**
 * What the reprovision action works with. Injected; nothing calls it yet.
 */
public class ReprovisionContext {
}
