package co.evmetec.hoponv2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.evmetec.hoponv2.R;

import java.util.Calendar;

/**
 * Lets the user pick the start date of a time based ticket. OK hands the start of the chosen day
 * (never earlier than the minimum) in epoch milliseconds to DatePickerInterface.onDatems.
 */
public class StoreDataPicker extends DialogFragment implements View.OnClickListener {

    private static final String EXTRA_MIN_DATE = "minDate";
    private static final String EXTRA_MAX_DATE = "maxDate";
    private static final long NO_LIMIT = -1;

    private DatePickerInterface datePickerInterface;
    private DatePicker datePicker;
    private long minDate;
    private long maxDate;

    public StoreDataPicker() {
    }

    /**
     * Any day from now on.
     */
    public static StoreDataPicker newInstance() {
        return newInstance(System.currentTimeMillis(), NO_LIMIT);
    }

    /**
     * Days between minDate and maxDate (epoch milliseconds) only.
     */
    public static StoreDataPicker newInstance(long minDate, long maxDate) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_MIN_DATE, minDate);
        args.putLong(EXTRA_MAX_DATE, maxDate);
        StoreDataPicker fragment = new StoreDataPicker();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A parent fragment that implements DatePickerInterface (picker shown on its child fragment
     * manager) wins over the host activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof DatePickerInterface) {
            datePickerInterface = (DatePickerInterface) getParentFragment();
        } else if (context instanceof DatePickerInterface) {
            datePickerInterface = (DatePickerInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        datePickerInterface = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        minDate = args != null ? args.getLong(EXTRA_MIN_DATE, System.currentTimeMillis()) : System.currentTimeMillis();
        maxDate = args != null ? args.getLong(EXTRA_MAX_DATE, NO_LIMIT) : NO_LIMIT;
        setStyle(STYLE_NORMAL, R.style.HoDialogV2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_data_picker, container, false);
        datePicker = view.findViewById(R.id.store_data_picker_date);
        // The picker opens on the first allowed day.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(minDate);
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null);
        datePicker.setMinDate(minDate);
        if (maxDate != NO_LIMIT && maxDate >= minDate) {
            datePicker.setMaxDate(maxDate);
        }
        view.findViewById(R.id.store_data_picker_positive).setOnClickListener(this);
        view.findViewById(R.id.store_data_picker_negative).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        datePicker = null;
    }

    /**
     * Midnight (local time) of the chosen day; the first day gives the minimum itself, so a start
     * date of today is never in the past.
     */
    long getChosenTimeMs() {
        Calendar chosen = Calendar.getInstance();
        chosen.clear();
        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return Math.max(chosen.getTimeInMillis(), minDate);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.store_data_picker_positive && datePickerInterface != null) {
            datePickerInterface.onDatems(getChosenTimeMs());
        }
        dismiss();
    }

    public interface DatePickerInterface {
        void onDatems(long ms);
    }
}
