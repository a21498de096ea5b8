/*
 * Binds a list of recorded rides to reused RecyclerView rows, one row per TravelHistoryV2.
 * setTravelsList swaps in the list and redraws every row; until it is called, getItemCount reports
 * zero. Each bind writes the ride date and boarding time from the creation timestamp, along with
 * the ticket name, stop name and formatted line number. It always hides the departure section, and
 * shows the transfer marker only for transfer rides.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.TravelHistoryV2;

import java.util.ArrayList;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TravelHistoryAdapter extends RecyclerView.Adapter<TravelHistoryAdapter.GroupVHolder> implements View.OnClickListener {

    private static final String TAG = "TravelHistoryAdapter";
    /**
     * Null until setTravelsList is called, and held by reference.
     */
    private ArrayList<TravelHistoryV2> mTravelsInTimeFrameList;
    private static final String DATE_TIME_FORMAT = "dd.MM.yy HH:mm";

    @NonNull
    @Override
    public GroupVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_history_item, parent, false);
        return new GroupVHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupVHolder holder, int position) {
        TravelHistoryV2 travel = mTravelsInTimeFrameList.get(position);
        final Context context = holder.itemView.getContext();
        // Date and time both come from the same createdAt value, each in the short localized style
        // of the default locale.
        holder.rideDate.setText(travel.createdAt.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        holder.ticketName.setText(travel.ticketName);
        holder.boardingTime.setText(travel.createdAt.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));
        holder.boardingStopName.setText(travel.StopName);
        // The route short name is inserted into a string resource format, so the surrounding
        // wording comes from the resources.
        holder.lineNumber.setText(context.getString(R.string.travel_history_line_number_format, travel.routeShortName));
        holder.hideDepartue();

        // Visibility is set in both branches because holders are reused. Without the GONE branch,
        // a row once bound to a transfer ride would keep the marker for a later non-transfer ride.
        if(travel.isTransfer){
            holder.transfer.setVisibility(View.VISIBLE);
        }else {
            holder.transfer.setVisibility(View.GONE);
        }
    }

    public void setTravelsList(ArrayList<TravelHistoryV2> mTravelsInTimeFrameList) {
        this.mTravelsInTimeFrameList = mTravelsInTimeFrameList;
        notifyDataSetChanged();
    }

    /**
     * Throws if the list has not been set yet or the position is out of range.
     */
    public Object getItem(int position) {
        return mTravelsInTimeFrameList.get(position);
    }

    @Override
    public int getItemCount() {
        return mTravelsInTimeFrameList == null ? 0 : mTravelsInTimeFrameList.size();
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Finds every row widget once at creation and clears all text fields, so a new row shows no
     * layout placeholder text before its first bind.
     */
    static final class GroupVHolder extends RecyclerView.ViewHolder {

        private final TextView rideDate;
        private final TextView ticketName;
        private final TextView boardingTime;
        private final TextView boardingStopName;
        private final TextView lineNumber;
        private final TextView busIdentifier;
        private final TextView departureStopTime;
        private final TextView departueStopName;
        private final View departureContainer;
        private final View divider;
        private final View transfer;

        GroupVHolder(@NonNull View view) {
            super(view);
            rideDate = view.findViewById(R.id.travel_history_date);
            ticketName = view.findViewById(R.id.travel_history_ticket_name);
            boardingTime = view.findViewById(R.id.travel_history_boarding_time);
            boardingStopName = view.findViewById(R.id.travel_history_boarding_stop_name);
            lineNumber = view.findViewById(R.id.travel_history_line_nubmer);
            busIdentifier = view.findViewById(R.id.travel_history_bus_identifier);
            departureStopTime = view.findViewById(R.id.travel_history_departure_time);
            departueStopName = view.findViewById(R.id.travel_history_departure_stop_name);
            departureContainer = view.findViewById(R.id.departure_container);
            divider = view.findViewById(R.id.history_row_extra_divider);
            transfer = view.findViewById(R.id.history_row_transfer);

            rideDate.setText(null);
            ticketName.setText(null);
            boardingTime.setText(null);
            boardingStopName.setText(null);
            lineNumber.setText(null);
            busIdentifier.setText(null);
            departureStopTime.setText(null);
            departueStopName.setText(null);
        }

        /**
         * Hides the departure block and the extra divider. Nothing in this adapter shows them
         * again.
         */
        public void hideDepartue(){
          departureContainer.setVisibility(View.GONE);
          divider.setVisibility(View.GONE);
        }

    }
}
