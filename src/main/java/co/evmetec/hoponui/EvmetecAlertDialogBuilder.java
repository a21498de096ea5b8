/*
 * Builds an AppCompat AlertDialog whose buttons, optional icon title and optional "don't show
 * again" checkbox are set through chained setters but only applied inside create(). The builder is
 * also the click listener for both dialog buttons. On the positive button it runs the OK listener,
 * then saves the checkbox choice through the SaveChanges callback, then dismisses. Setters must be
 * called before create(), because create() reads the fields once when it wires the buttons and
 * inflates the views.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class EvmetecAlertDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private static final String TAG = "EvmetecAlertDialogBuilder";

    /**
     * Called with a null View, because the click comes from the dialog button through
     * DialogInterface and there is no View to pass.
     */
    private View.OnClickListener mOkButtonClickListener;
    private SaveChanges mSaveChanges;
    /**
     * Assigned only in create() when a SaveChanges was given; it stays null otherwise, and onClick
     * treats null as unchecked.
     */
    private CheckBox mDontShowAgainCheckBox = null;
    private int mOkButtonTextResId = R.string.ui_ok;
    /**
     * 0 means no negative button is added in create().
     */
    private int mNegativeButtonTextResId = 0;
    /**
     * 0 means no custom icon title is inflated.
     */
    private int mDrawableRes = 0;
    private boolean mUseCustomView = false;
    private boolean mHaveCancel = false;
    private boolean mTermsCheckbox = false;


    public EvmetecAlertDialogBuilder(@NonNull Context context) {
        super(context);
        mOkButtonClickListener = null;
        mSaveChanges = null;
    }

    @Override
    public AlertDialog create() {
        // The builder itself is the listener, so onClick receives the positive click and, when
        // present, the negative one; the positive button is added on every create().
        setPositiveButton(mOkButtonTextResId, this);
        if (mNegativeButtonTextResId != 0)
            setNegativeButton(mNegativeButtonTextResId, this);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (mDrawableRes != 0) {
            // The inflated layout's root is cast to ImageView, so that layout must have an
            // ImageView as its root.
            ImageView view = (ImageView) inflater.inflate(R.layout.evmetec_alert_dialog_title_view, null);
            view.setImageResource(mDrawableRes);
            setCustomTitle(view);
        }
        // mUseCustomView is set only by setDontShowAgainKey, so the custom body view appears only
        // together with the "don't show again" setup.
        if (mUseCustomView) {
            View customView = inflater.inflate(R.layout.evmetec_alert_dialog_view, null);
            setView(customView);
            // The checkbox is made visible and pre-checked from the stored flag only when a
            // SaveChanges exists; a null one leaves the custom view without a wired checkbox.
            if(mSaveChanges != null) {
                mDontShowAgainCheckBox = customView.findViewById(R.id.dont_show_again_checkbox);
                mDontShowAgainCheckBox.setVisibility(View.VISIBLE);
                mDontShowAgainCheckBox.setChecked(mSaveChanges.getDontShowAgain());
            }
        }
        return super.create();
    }

    public EvmetecAlertDialogBuilder setOkButtonText(int resId) {
        mOkButtonTextResId = resId;
        return this;
    }

    public EvmetecAlertDialogBuilder setCancelButtonText(int resId) {
        mNegativeButtonTextResId = resId;
        mHaveCancel = true;
        return this;
    }

    public EvmetecAlertDialogBuilder setOkButtonOnClickListener(View.OnClickListener listener) {
        mOkButtonClickListener = listener;
        return this;
    }

    public EvmetecAlertDialogBuilder setDrawable(int resId) {
        mDrawableRes = resId;
        return this;
    }

    /**
     * Giving a SaveChanges also switches create() to the custom body view that holds the checkbox.
     */
    public EvmetecAlertDialogBuilder setDontShowAgainKey(SaveChanges saveChanges) {
        mSaveChanges = saveChanges;
        mUseCustomView = true;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                if(mOkButtonClickListener != null) {
                    // The caller's listener runs before the flag is saved and before the dialog is
                    // dismissed.
                    mOkButtonClickListener.onClick(null);
                }
                boolean dontShowAgainChecked = mDontShowAgainCheckBox != null && mDontShowAgainCheckBox.isChecked();
                // Only a checked box writes, and it always writes true; an unchecked box never
                // resets the stored flag to false here.
                if (mSaveChanges != null && dontShowAgainChecked) {
                    mSaveChanges.setDontShowAgain(true);
                }
                dialogInterface.dismiss();
                break;
            // The negative button only dismisses: no listener call and no save.
            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.dismiss();
                break;
        }
    }

    /**
     * Holds the flag outside the dialog. create() reads it to set the checkbox's initial state,
     * and a positive click with the box checked stores true.
     */
    public interface SaveChanges {
        boolean getDontShowAgain();

        void setDontShowAgain(boolean dontShowAgain);
    }
}
