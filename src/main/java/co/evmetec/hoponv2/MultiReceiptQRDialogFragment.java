/*
 * Full-screen dialog that pages through a list of validations, showing an Aztec code for each one
 * with a caption of profile, passenger and ticket names. newInstance puts the list in the
 * arguments, onCreate reads it back, and onCreateView sets up a ViewPager whose adapter builds one
 * page per validation. Each page starts a LoadAztecBitmapTask on the thread pool to render the
 * encrypted QR data and sets the image when the task finishes. onCreateDialog removes the title
 * bar.
 */
package co.evmetec.hoponv2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.barcodescanner.LoadAztecBitmapTask;
import co.evmetec.network2.v2.models.ValidationV2;

import java.util.ArrayList;

public class MultiReceiptQRDialogFragment extends DialogFragment {


    private ArrayList<ValidationV2> mValidations;
    /**
     * Argument key shared by newInstance, which writes the list, and onCreate, which reads it.
     */
    private static String PARCELABLE_VALIDATIONS = "parcelableValidations";

    private ViewPager viewPager;

    /**
     * The framework recreates the fragment through this constructor, so the list has to come from
     * the arguments rather than from constructor parameters.
     */
    public MultiReceiptQRDialogFragment() {
        // Required empty public constructor
    }

    public static MultiReceiptQRDialogFragment newInstance(ArrayList<ValidationV2> validationArrayList) {
        Bundle args = new Bundle();
        // Keeping the list in the arguments lets it be restored when the fragment is recreated.
        args.putParcelableArrayList(PARCELABLE_VALIDATIONS, validationArrayList);
        MultiReceiptQRDialogFragment fragment = new MultiReceiptQRDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HoDialogFS);
        // Expects the arguments set by newInstance; if none were set, getArguments() returns null
        // and this line throws.
        mValidations = getArguments().getParcelableArrayList(PARCELABLE_VALIDATIONS);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.multi_receipt_qr, container, false);
        View quit = root.findViewById(R.id.receipt_qr_quit);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiReceiptQRDialogFragment.this.dismiss();
            }
        });
        // The adapter reads mValidations, which is already filled because onCreate runs before
        // onCreateView.
        viewPager = root.findViewById(R.id.multi_receipt_qr_pager);
        viewPager.setAdapter(new ReceiptPagerAdapter());

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, so it is done
        // here while the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    class ReceiptPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per validation, so an empty list shows no pages.
            return mValidations.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ValidationV2 validation = mValidations.get(position);
            View root = LayoutInflater.from(container.getContext()).inflate(R.layout.single_receipt_qr, container, false);
            ViewHolder viewHolder = new ViewHolder(root);
            // The bitmap is decoded off the main thread, and onPostExecute then runs on the main
            // thread and fills this page's image.
            new LoadAztecBitmapTask() {


                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    viewHolder.qrImage.setImageBitmap(bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, validation.encryptedQRData);

            // The caption is the profile name, then the first and last names when present, then
            // the ticket name, separated by spaces; for example, no passenger gives "Adult Day
            // Pass".
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(validation.profileName);
            if (validation.passenger != null) {
                if (validation.passenger.firstName != null) {
                    nameBuilder.append(" ").append(validation.passenger.firstName);
                }
                if (validation.passenger.lastName != null) {
                    nameBuilder.append(" ").append(validation.passenger.lastName);
                }
            }

            nameBuilder.append(" ").append(validation.ticketName);

            viewHolder.textView.setText(nameBuilder.toString());
            // The page must be added to the container here; the returned view is the key that
            // isViewFromObject compares against.
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }


    /**
     * Holds a page's image and caption views so the async callback can set the bitmap on the right
     * page.
     */
    static class ViewHolder {
        ImageView qrImage;
        TextView textView;

        public ViewHolder(View view) {
            qrImage = view.findViewById(R.id.receipt_qr_image);
            textView = view.findViewById(R.id.receipt_name);
        }
    }

}
