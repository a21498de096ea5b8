/*
 * Full-screen dialog that lists profiles in a vertical RecyclerView whose adapter is supplied by
 * the host. onAttach keeps the host context as a DialogListener when it implements that interface.
 * onCreateView then asks the listener for the adapter, passing this fragment, and onDetach drops
 * the reference again. The close button just dismisses the dialog.
 */
package co.evmetec.hoponv2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PassengersDialogFragment extends DialogFragment {


    private DialogListener dialogListener;

    public PassengersDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HoDialogFS);    //full screen
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.profiles_dialog, container, false);
        root.findViewById(R.id.profiles_dialog_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassengersDialogFragment.this.dismiss();
            }
        });

        RecyclerView profilesRecycler = root.findViewById(R.id.profilesRecycler);
        profilesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Requires the host to implement DialogListener; otherwise dialogListener is still null
        // here and this line throws.
        profilesRecycler.setAdapter(dialogListener.getAdapterForDialog(PassengersDialogFragment.this));


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }


    /**
     * Required implementations for this Dialog
     */
    public interface DialogListener {
        /**
         * Called each time the dialog's view is created, with this dialog as the argument; returns
         * the adapter to display.
         */
        RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is not rejected here; the listener simply
        // stays null.
        if (context instanceof DialogListener) {
            this.dialogListener = (DialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host it has been detached from.
        this.dialogListener = null;
    }
}
