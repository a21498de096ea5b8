// Stand-in for the vertical stepper form library, which can't be had here (it is not served): a
// vertical list of steps, each a header, an error line, the content the form creates and a button.
// One step is open at a time; a step's button works once the step is set completed: it opens the
// next step, or on the last step calls sendData().
package ernestoyaquello.com.verticalstepperform;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

public class VerticalStepperFormLayout extends LinearLayout {

    private VerticalStepperForm form;
    private String[] titles;
    private boolean[] completed;
    private TextView[] headers;
    private TextView[] errors;
    private View[] contents;
    private Button[] buttons;
    private int openStep = -1;
    private int primaryColor = Color.BLUE;
    private int primaryDarkColor = Color.DKGRAY;

    public VerticalStepperFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public static class Builder {
        private final VerticalStepperFormLayout layout;
        private final String[] steps;
        private final VerticalStepperForm form;
        private int primaryColor = Color.BLUE;
        private int primaryDarkColor = Color.DKGRAY;
        private String submitText = "OK";
        private String nextText = "Next";

        private Builder(VerticalStepperFormLayout layout, String[] steps, VerticalStepperForm form) {
            this.layout = layout;
            this.steps = steps;
            this.form = form;
        }

        public static Builder newInstance(VerticalStepperFormLayout layout, String[] steps,
                                          VerticalStepperForm form, Activity activity) {
            // The activity argument is dropped here and used nowhere in this stub, unlike the
            // library's builder, which keeps the activity it is given.
            return new Builder(layout, steps, form);
        }

        public Builder primaryColor(int color) {
            primaryColor = color;
            return this;
        }

        public Builder primaryDarkColor(int color) {
            primaryDarkColor = color;
            return this;
        }

        /** This stand-in has no bottom navigation bar; the flag is accepted and not used. */
        public Builder displayBottomNavigation(boolean display) {
            return this;
        }

        /** An appearance option this stand-in's plain look does not use. */
        public Builder materialDesignInDisabledSteps(boolean materialDesign) {
            return this;
        }

        /** An appearance option this stand-in's plain look does not use. */
        public Builder showVerticalLineWhenStepsAreCollapsed(boolean show) {
            return this;
        }

        public Builder submitText(String text) {
            submitText = text;
            return this;
        }

        public Builder nextText(String text) {
            nextText = text;
            return this;
        }

        /** Creates every step's views and opens the first step. */
        public void init() {
            layout.init(this);
        }
    }

    private void init(Builder builder) {
        removeAllViews();
        form = builder.form;
        titles = builder.steps;
        primaryColor = builder.primaryColor;
        primaryDarkColor = builder.primaryDarkColor;
        int count = titles.length;
        completed = new boolean[count];
        headers = new TextView[count];
        errors = new TextView[count];
        contents = new View[count];
        buttons = new Button[count];
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < count; i++) {
            final int step = i;
            headers[i] = new TextView(getContext());
            headers[i].setPadding(padding, padding, padding, padding / 2);
            headers[i].setOnClickListener(v -> goToStep(step));
            addView(headers[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            errors[i] = new TextView(getContext());
            errors[i].setTextColor(Color.RED);
            errors[i].setPadding(padding, 0, padding, 0);
            errors[i].setVisibility(GONE);
            addView(errors[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            FrameLayout content = new FrameLayout(getContext());
            content.setPadding(padding, 0, padding, 0);
            View stepView = form.createStepContentView(i);
            if (stepView != null) {
                content.addView(stepView);
            }
            contents[i] = content;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            buttons[i] = new Button(getContext());
            buttons[i].setText(i == count - 1 ? builder.submitText : builder.nextText);
            buttons[i].setBackgroundTintList(ColorStateList.valueOf(primaryColor));
            buttons[i].setTextColor(Color.WHITE);
            buttons[i].setEnabled(false);
            buttons[i].setOnClickListener(v -> onStepButton(step));
            LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(padding, padding / 2, padding, padding);
            addView(buttons[i], buttonParams);
        }
        openStep = -1;
        if (count > 0) {
            goToStep(0);
        }
    }

    private void onStepButton(int step) {
        if (!completed[step]) {
            return;
        }
        if (step < titles.length - 1) {
            goToStep(step + 1);
        } else if (allStepsCompleted()) {
            form.sendData();
        }
    }

    private boolean allStepsCompleted() {
        for (boolean done : completed) {
            if (!done) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the step if every step before it is completed; the form's onStepOpening is called.
     */
    public void goToStep(int stepNumber) {
        if (stepNumber < 0 || stepNumber >= titles.length || stepNumber == openStep) {
            return;
        }
        for (int i = 0; i < stepNumber; i++) {
            if (!completed[i]) {
                return;
            }
        }
        openStep = stepNumber;
        refresh();
        form.onStepOpening(stepNumber);
    }

    public void setStepAsCompleted(int stepNumber) {
        completed[stepNumber] = true;
        errors[stepNumber].setVisibility(GONE);
        refresh();
    }

    /** errorMessage, when not null, is shown under the step's header. */
    public void setStepAsUncompleted(int stepNumber, String errorMessage) {
        completed[stepNumber] = false;
        errors[stepNumber].setText(errorMessage);
        errors[stepNumber].setVisibility(errorMessage != null ? VISIBLE : GONE);
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < titles.length; i++) {
            boolean open = i == openStep;
            headers[i].setText((completed[i] ? "\u2713 " : (i + 1) + "  ") + titles[i]);
            headers[i].setTextColor(open ? primaryColor : completed[i] ? primaryDarkColor : Color.GRAY);
            contents[i].setVisibility(open ? VISIBLE : GONE);
            buttons[i].setVisibility(open ? VISIBLE : GONE);
            buttons[i].setEnabled(completed[i]);
        }
    }
}
