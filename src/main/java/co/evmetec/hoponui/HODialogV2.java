/*
 * Shows a DialogFragment whose content comes from a Parcelable Options object filled by the nested
 * Builder, which creates the fragment, hands it the options and shows it. onCreateView inflates
 * the layout, caches its views in VHolder and applies the options. Button clicks go to a
 * HoDialogListener taken from the parent fragment or host activity, and that listener may also
 * supply a list adapter that replaces the message. Options are saved in onSaveInstanceState and
 * read back in onCreate, so a fragment recreated through the empty constructor gets its contents
 * back. An optional absolute deadline starts a CountDownTimer that dismisses the dialog, and
 * onDetach cancels it.
 */
package co.evmetec.hoponui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A configurable dialog fragment with a title, a message, up to four buttons
 * and an optional list or key-value table <br>
 */
public class HODialogV2 extends DialogFragment implements View.OnClickListener {

    // Buttons for events
    public static final int BUTTON_POSITIVE = 1;
    /**
     * Codes passed as the button argument of onHODialogButtonClicked; the extra buttons use 11 and
     * 12, kept apart from 1 and 2 for the main buttons.
     */
    public static final int BUTTON_NEGATIVE = 2;
    public static final int BUTTON_EXTRA1 = 11;
    public static final int BUTTON_EXTRA2 = 12;

    /**
     * Bundle key under which onSaveInstanceState stores the options and onCreate reads them back.
     */
    private static final String EXTRA_OPTIONS = "options";

    // Listener
    private HoDialogListener hoDialogListener;
    /**
     * Created in onCreateView; onClick compares the clicked view's id against the buttons cached
     * here.
     */
    private VHolder holder;
    /**
     * Set by setOptions on a fresh show, and replaced from the saved bundle when the fragment is
     * recreated.
     */
    private Options options;
    /**
     * Stays null unless a timeout was set.
     */
    private CountDownTimer countDownTimer;

    public HODialogV2() {
        // this is empty because we need an empty constructor for the support library
        // all options should be setup with the static Builder below
    }

    /**
     * Takes the listener from the parent fragment first and falls back to the host activity. If
     * neither implements HoDialogListener, button clicks only dismiss the dialog. onAttach runs
     * before onCreate, so options here can only be the ones passed through setOptions.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof HoDialogListener) {
            hoDialogListener = (HoDialogListener) getParentFragment();
        } else {
            if (context instanceof HoDialogListener) {
                hoDialogListener = (HoDialogListener) context;
            }
        }
        // On a fresh show this starts the timer. On recreation options is still null here, so
        // onCreate starts the timer after restoring them.
        if (options != null && options.showUntil > 0) {
            setupHideTimer();
        }
    }

    private void setupHideTimer() {
        // Time left until the stored absolute deadline. For example, setTimeout(10000) followed by
        // a recreation 3000 ms later gives showFor = 7000, so the dialog still closes at the
        // original moment.
        long showFor = options.showUntil - System.currentTimeMillis();
        // The 1000 ms tick interval does nothing, because onTick is empty; only onFinish matters.
        countDownTimer = new CountDownTimer(showFor, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Uses the state-loss variant so that a timer firing after the host has saved its
                // state does not throw, as a plain dismiss() would.
                dismissAllowingStateLoss();
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops the dialog from holding the activity or parent fragment;
        // clicks after this only dismiss.
        hoDialogListener = null;
        if (countDownTimer != null) {
            // Cancelled so the timer cannot dismiss a fragment that is no longer attached.
            countDownTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options are replaced only when there is saved state, meaning only on recreation.
        if (savedInstanceState != null) {
            options = savedInstanceState.getParcelable(EXTRA_OPTIONS);
            if (options != null && options.showUntil > 0) {
                setupHideTimer();
            }
        }
        // Applies the theme resource given to the Builder's constructor before the dialog is
        // built, so options must already be set by setOptions or by the saved bundle when this
        // runs.
        setStyle(STYLE_NORMAL, options.theme);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout draws its own title TextView, so the window title bar is removed; this must
        // happen before content is set on the dialog window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved showUntil is absolute, so a restored dialog keeps the same deadline rather
        // than a fresh full timeout.
        outState.putParcelable(EXTRA_OPTIONS, options);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ho_alert_dialog_v2, container, false);
        // The holder must exist before loadOptions, which writes into its views.
        holder = new VHolder(rootView);
        holder.positiveButton.setOnClickListener(this);
        holder.negativeButton.setOnClickListener(this);
        holder.extraButton1.setOnClickListener(this);
        holder.extraButton2.setOnClickListener(this);
        loadOptions();
        return rootView;
    }

    // Applies the text to the view
    private void applyTextOption(@Nullable String title, @NonNull TextView titleView) {
        titleView.setText(title);
    }

    // Shows the button with the given text, or hides it when there is no text
    private void applyButtonOption(@Nullable String title, @NonNull Button view) {
        // A null text means the button was never configured, so it is GONE and takes no space in
        // the layout.
        if (title != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setText(title);
        } else {
            view.setVisibility(View.GONE);
        }

    }

    // Loops through the options and initializes view states accordingly
    private void loadOptions() {
        if (options != null) {
            applyTextOption(options.title, holder.title);
            applyTextOption(options.message, holder.message);
            applyButtonOption(options.positiveButton, holder.positiveButton);
            applyButtonOption(options.negativeButton, holder.negativeButton);
            applyButtonOption(options.extraButton1, holder.extraButton1);
            applyButtonOption(options.extraButton2, holder.extraButton2);
            // getAdapterForDialog is called twice, once to test and once to set, so the listener
            // should return the same adapter both times.
            if (hoDialogListener != null && hoDialogListener.getAdapterForDialog(this) != null) {
                // if there is adapter and the implementing activity or fragment returned it
                // instead of just the message, show it to user
                holder.recyclerView.setVisibility(View.VISIBLE);
                holder.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                holder.recyclerView.setAdapter(hoDialogListener.getAdapterForDialog(this));
                // A list adapter replaces the message text entirely.
                holder.message.setVisibility(View.GONE);
                holder.table.setVisibility(View.GONE);
            } else {
                holder.recyclerView.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
            }

            // Runs after the adapter branch and can reverse it. With an adapter, a table title and
            // rows all set, both the list and the table show and the message is hidden. A title
            // without rows, or rows without a title, keeps the table GONE.
            if (options.tabelTitle != null && options.meta != null) {
                holder.table.setVisibility(View.VISIBLE);
                holder.message.setVisibility(View.GONE);
            } else {
                holder.table.setVisibility(View.GONE);
            }

            // The title and rows are filled in even when the table stays hidden.
            if (options.tabelTitle != null) {
                holder.tableTitle.setText(options.tabelTitle);
            }
            if (options.meta != null) {
                for (Options.HKeyValue kv : options.meta) {
                    // Each row is inflated against the container for its layout params without
                    // attaching, then added explicitly, in the order putTableValues was called.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.ho_alert_dialog_v2_table_row, holder.tableRowsContainer, false);
                    TextView keyTv = view.findViewById(R.id.ho_alert_dialog_v2_table_row_key);
                    TextView valueTv = view.findViewById(R.id.ho_alert_dialog_v2_table_row_value);
                    keyTv.setText(kv.key);
                    valueTv.setText(kv.value);
                    holder.tableRowsContainer.addView(view);
                }
            }

        }
    }

    /**
     * Must be called before the fragment attaches, because onAttach and onCreate read these
     * options for the timer and the theme.
     */
    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Without a listener nothing is reported, but the dialog still closes below.
        if (hoDialogListener != null) {
            if (id == holder.positiveButton.getId()) {
                hoDialogListener.onHODialogButtonClicked(getTag(), BUTTON_POSITIVE);
            } else if (id == holder.negativeButton.getId()) {
                hoDialogListener.onHODialogButtonClicked(getTag(), BUTTON_NEGATIVE);
            } else if (id == holder.extraButton1.getId()) {
                hoDialogListener.onHODialogButtonClicked(getTag(), BUTTON_EXTRA1);
            } else if (id == holder.extraButton2.getId()) {
                hoDialogListener.onHODialogButtonClicked(getTag(), BUTTON_EXTRA2);
            }

        }
        // Every click closes the dialog after it is reported, so no button can keep it open.
        dismiss();
    }

    public interface HoDialogListener {
        /**
         * @param tag    the tag of the dialog (usually used if called more than one dialog)
         * @param button the button that was clicked. any of {@link #BUTTON_EXTRA1}, {@link #BUTTON_EXTRA2},
         *               {@link #BUTTON_NEGATIVE} and {@link #BUTTON_POSITIVE}
         */
        void onHODialogButtonClicked(String tag, int button);

        /**
         * Returning null keeps the plain message; a non-null adapter replaces the message with a
         * list.
         */
        @Nullable
        RecyclerView.Adapter getAdapterForDialog(@NonNull DialogFragment dialogFragment);
    }

    // view holder class the cache all views
    public static class VHolder {
        public View rootView;
        public TextView title;
        public TextView message;
        public Button positiveButton;
        public Button negativeButton;
        public Button extraButton1;
        public Button extraButton2;
        public RecyclerView recyclerView;

        public View table;
        public TextView tableTitle;
        public ViewGroup tableRowsContainer;

        /**
         * Each view is looked up once by id, so later code reads the fields instead of searching
         * the tree again.
         */
        public VHolder(View rootView) {
            this.rootView = rootView;
            title = rootView.findViewById(R.id.ho_alert_dialog_v2_title);
            message = rootView.findViewById(R.id.ho_alert_dialog_v2_message);
            positiveButton = rootView.findViewById(R.id.ho_alert_dialog_v2_button_positive);
            negativeButton = rootView.findViewById(R.id.ho_alert_dialog_v2_button_negative);
            extraButton1 = rootView.findViewById(R.id.ho_alert_dialog_v2_button_extra1);
            extraButton2 = rootView.findViewById(R.id.ho_alert_dialog_v2_button_extra2);
            recyclerView = rootView.findViewById(R.id.ho_alert_dialog_v2_recycler);
            table = rootView.findViewById(R.id.ho_alert_dialog_v2_table);
            tableTitle = rootView.findViewById(R.id.ho_alert_dialog_v2_table_title);
            tableRowsContainer = rootView.findViewById(R.id.ho_alert_dialog_v2_table_rows_container);
        }
    }

    // helper options for builder class
    public static class Options implements Parcelable {
        /**
         * Used by Bundle.getParcelable in onCreate to rebuild Options from the saved state.
         */
        public static final Creator<Options> CREATOR = new Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel in) {
                return new Options(in);
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
        private String title;
        private String message;
        private String positiveButton;
        private String negativeButton;
        private String extraButton1;
        private String extraButton2;
        private int theme;
        private String tabelTitle;
        /**
         * Absolute wall-clock time in milliseconds; 0 means no timeout and no timer.
         */
        public long showUntil;
        /**
         * Null until the first putTableValues call, which is how loadOptions tells that no table
         * rows exist.
         */
        private ArrayList<HKeyValue> meta;

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * without the other corrupts every restored field after the change.
         */
        protected Options(Parcel in) {
            title = in.readString();
            message = in.readString();
            positiveButton = in.readString();
            negativeButton = in.readString();
            extraButton1 = in.readString();
            extraButton2 = in.readString();
            theme = in.readInt();
            tabelTitle = in.readString();
            // The HKeyValue class loader is needed so the list's Parcelable elements can be
            // recreated.
            meta = in.readArrayList(HKeyValue.class.getClassLoader());
            showUntil = in.readLong();
        }


        public Options() {
        }

        /**
         * One table row: key and value are set on the two TextViews of an inflated row layout.
         */
        static class HKeyValue implements Parcelable {
            public static final Creator<HKeyValue> CREATOR = new Creator<HKeyValue>() {
                @Override
                public HKeyValue createFromParcel(Parcel in) {
                    return new HKeyValue(in);
                }

                @Override
                public HKeyValue[] newArray(int size) {
                    return new HKeyValue[size];
                }
            };
            public String key;
            public String value;

            public HKeyValue(String key, String value) {
                this.key = key;
                this.value = value;
            }

            protected HKeyValue(Parcel in) {
                key = in.readString();
                value = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(key);
                dest.writeString(value);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(message);
            dest.writeString(positiveButton);
            dest.writeString(negativeButton);
            dest.writeString(extraButton1);
            dest.writeString(extraButton2);
            dest.writeInt(theme);
            dest.writeString(tabelTitle);
            // The list is written between tabelTitle and showUntil, matching the read order in the
            // Parcel constructor.
            dest.writeList(meta);
            dest.writeLong(showUntil);
        }
    }

    // Use the builder pattern for creating dialog and displaying it.
    // Make sure to call {@link #show(FragmentManager, String) show} on it or dialog will not display.
    public static class Builder {
        private Context context;
        private Options options;

        /**
         * res is the style resource that onCreate passes to setStyle.
         */
        public Builder(Context context, int res) {
            this.context = context;
            this.options = new Options();
            options.theme = res;
        }

        public Builder setTitle(String title) {
            this.options.title = title;
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            // String resources are resolved to text at once, so Options holds only plain values
            // and can be parcelled without a Context.
            this.options.title = context.getString(title);
            return this;
        }

        public Builder setMessage(String message) {
            this.options.message = message;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            this.options.message = context.getString(message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int stringRes) {
            this.options.positiveButton = context.getString(stringRes);
            return this;
        }

        public Builder setPositiveButton(String string) {
            this.options.positiveButton = string;
            return this;
        }

        public Builder setNegativeButton(@StringRes int stringRes) {
            this.options.negativeButton = context.getString(stringRes);
            return this;
        }

        public Builder setNegativeButton(String string) {
            this.options.negativeButton = string;
            return this;
        }

        public Builder setExtraButton1(@StringRes int stringRes) {
            this.options.extraButton1 = context.getString(stringRes);
            return this;
        }

        public Builder setExtraButton2(@StringRes int stringRes) {
            this.options.extraButton2 = context.getString(stringRes);
            return this;
        }

        public Builder setTabelTitle(String tabelTitle) {
            this.options.tabelTitle = tabelTitle;
            return this;
        }

        /**
         * Appends a row. Rows keep insertion order, and a repeated key adds a second row rather
         * than replacing the first.
         */
        public Builder putTableValues(String title, String message) {
            if (options.meta == null) {
                options.meta = new ArrayList<>();
            }

            options.meta.add(new Options.HKeyValue(title, message));
            return this;
        }

        public Builder setTimeout(long timeoutMs) {
            // The deadline counts from this call, not from show. For example, a call at time 1000
            // with 5000 gives showUntil = 6000, and any delay before show shortens the visible
            // time.
            options.showUntil = System.currentTimeMillis() + timeoutMs;
            return this;
        }

        /**
         * Each call creates a new fragment that receives a reference to the same Options object.
         */
        public void show(FragmentManager fragmentManager, String tag) {
            HODialogV2 hodv2 = new HODialogV2();
            hodv2.setOptions(this.options);
            hodv2.show(fragmentManager, tag);
        }


    }
}
