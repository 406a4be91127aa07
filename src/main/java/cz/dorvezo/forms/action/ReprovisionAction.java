/*
 * A form action that receives its reprovision context by injection on construction.
 */
package cz.dorvezo.forms.action;

import cz.dorvezo.cloudsoftphone.reprovision.ReprovisionContext;

public class ReprovisionAction extends Action {
	public ReprovisionContext mReprovisioningContext;
}
