/*
 * A Theme that adds a public context-interface field, which has no initialiser that could
 * overwrite it after the injection in Theme's constructor.
 */
package cz.dorvezo.theme;

import cz.dorvezo.cloudsoftphone.content.ContextInterface;

public class CloudphoneTheme extends Theme {
    public ContextInterface mContextInterface;
}
