/*
 * newInstance stores the property list in the arguments, and onCreateView reads it back every time
 * the view is built. When the list is missing, the view falls back to an empty list, so the dialog
 * shows no rows rather than failing. The style is set in onCreate and the window title is dropped
 * in onCreateDialog. The close button dismisses the dialog.
 */
package co.evmetec.hoponui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.evmetec.common.HOAppProperties;

import java.util.ArrayList;

/**
 * Verbose builds only: lists the app's properties (package, version, API URL, user, token) as
 * name/value rows through AppPropertiesAdapter.
 */
public class VerboseDialogFragment extends DialogFragment {

    private static final String EXTRA_PROPERTIES = "appProperties";

    /**
     * The framework recreates fragments through this no-argument constructor, so any data has to
     * travel in the arguments set by newInstance.
     */
    public VerboseDialogFragment() {
    }

    /**
     * The properties go into the arguments so the dialog can be recreated with them.
     */
    public static VerboseDialogFragment newInstance(ArrayList<HOAppProperties> properties) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_PROPERTIES, properties);
        VerboseDialogFragment fragment = new VerboseDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is only applied to a dialog created after this call, so it has to be set here,
        // before onCreateDialog runs.
        setStyle(STYLE_NORMAL, R.style.HoDialogV2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, which
        // happens after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout has its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verbose_dialog, container, false);
        ArrayList<HOAppProperties> properties = null;
        if (getArguments() != null) {
            properties = getArguments().getParcelableArrayList(EXTRA_PROPERTIES);
        }
        // The list is null when the fragment was made without newInstance, and using an empty list
        // keeps the adapter from getting null.
        if (properties == null) {
            properties = new ArrayList<>();
        }
        ListView list = view.findViewById(R.id.verbose_dialog_properties);
        list.setAdapter(new AppPropertiesAdapter(properties));
        view.findViewById(R.id.verbose_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
