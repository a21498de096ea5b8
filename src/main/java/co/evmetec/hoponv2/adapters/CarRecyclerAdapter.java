/*
 * Lists a user's cars as rows showing the plate, the profile name and a photo, with alternating
 * background colours. Either setCars overload replaces the data and rebinds. A tap on a row passes
 * its CarV2 to the CarClickListener given to the constructor, then dismisses the DialogFragment
 * set by setDialogFragment if that dialog still exists. getFirst provides a default choice, or
 * null when the list is empty.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.CarV2;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class CarRecyclerAdapter extends RecyclerView.Adapter<CarRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    public interface CarClickListener {
        void OnCarClicked(CarV2 car);
    }

    private ArrayList<CarV2> cars = new ArrayList<>();
    private int zebraColor;
    private CarClickListener carClickListener;
    private WeakReference<DialogFragment> dialogFragmentWeakReference;

    public CarRecyclerAdapter(CarClickListener carClickListener) {
        this.carClickListener = carClickListener;
    }

    public void setCars(CarV2[] cars) {
        // The array overload copies the elements into a new list, so later changes to the array do
        // not reach the adapter.
        this.cars = new ArrayList<>(Arrays.asList(cars));
        notifyDataSetChanged();
    }

    public void setCars(ArrayList<CarV2> cars) {
        // This overload stores the caller's list as is, so the caller's later changes to it show
        // up the next time rows are rebound.
        this.cars = cars;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_select_vehicle, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // One listener, this adapter, serves every row, and the row is identified through the view
        // tag set in onBindViewHolder.
        vh.itemView.setOnClickListener(this);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - replace the contents of the view with that element
        Context context = holder.itemView.getContext();
        CarV2 car = cars.get(position);
        // The tag is reset on every bind because holders are recycled; onClick reads it to find
        // which car was tapped.
        holder.itemView.setTag(car);
        holder.title.setText(car.licensePlate);
        holder.subtitle.setText(car.getProfileName());
        // Even positions get zebraColor and odd positions get light gray, so neighbouring rows
        // alternate.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(zebraColor);
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.light_gray, null));
        }

        // Picasso scales the photo to car_small on both sides and crops it to fill, so photos of
        // any aspect ratio fit the same square.
        Picasso.with(context)
                .load(car.photoURL)
                .resizeDimen(R.dimen.car_small, R.dimen.car_small)
                .centerCrop()
                .into(holder.vehicleImage);

    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof CarV2) {
            CarV2 car = (CarV2) v.getTag();
            carClickListener.OnCarClicked(car);

            // The dialog is held through a WeakReference, so it can be collected once closed;
            // either a missing reference or a cleared one skips the dismiss.
            if (dialogFragmentWeakReference != null) {
                DialogFragment dialogFragment = dialogFragmentWeakReference.get();
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }
        }
    }

    public void setDialogFragment(DialogFragment dialogFragment) {
        dialogFragmentWeakReference = new WeakReference<>(dialogFragment);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public CarV2 getFirst() {
        CarV2 car = null;
        if (cars.size() > 0) {
            car = cars.get(0);
        }
        return car;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView vehicleTypeImage;
        public ImageView vehicleImage;
        public TextView title;
        public TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            vehicleImage = (ImageView) itemView.findViewById(R.id.vehicle_row_image);
            title = itemView.findViewById(R.id.vehicle_row_title);
            subtitle = itemView.findViewById(R.id.vehicle_row_subtitle);
        }
    }
}
