// Stand-in for the vertical stepper form library, which can't be had here (it is not served): what
// the form asks of the screen that holds it.
package ernestoyaquello.com.verticalstepperform.interfaces;

import android.view.View;

public interface VerticalStepperForm {

    /** Returns the content of the step with that (zero-based) number. */
    View createStepContentView(int stepNumber);

    /** Called each time a step is opened. */
    void onStepOpening(int stepNumber);

    /** Called when the last step's button is pressed with every step completed. */
    void sendData();
}
