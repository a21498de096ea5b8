/*
 * Callbacks for a selected ValidationV2 and for a separate extra action that takes no arguments.
 */
package co.evmetec.hoponv2.adapters;

import co.evmetec.network2.v2.models.ValidationV2;

public interface ValidationListener {
    void onValidationSelected(ValidationV2 ticketToValidate);
    void onValidationExtra();
}
