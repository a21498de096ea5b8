/*
 * Shows the document parameters of a profile, each row holding a description and one action text
 * whose meaning depends on edit mode. In edit mode the action adds a document when the row has
 * neither a value nor a file upload, and removes one otherwise; outside edit mode it only offers
 * to show a document that has a value. Taps on the action go to the OnDocumentListener, and for a
 * removal the adapter also clears the row's data and rebinds.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.profile.ProfileParameterUpload;

import java.util.ArrayList;

public class DocumentRecyclerAdapter extends RecyclerView.Adapter<DocumentRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    public interface OnDocumentListener {
        void onAddDocument(ProfileParameterUpload parameter);
        void onRemoveDocument(ProfileParameterUpload parameter);
        void onShowDocument(ProfileParameterUpload parameter);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView action;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.documentTitle);
            action = (TextView) v.findViewById(R.id.documentAction);
        }
    }
    private boolean mEditMode = false;
    public OnDocumentListener onDocumentListener;

    public ArrayList<ProfileParameterUpload> adapterUploadParameters = new ArrayList<>();

    public DocumentRecyclerAdapter(OnDocumentListener onDocumentListener){
        this.onDocumentListener = onDocumentListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_document_upload, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Only the action text is clickable, not the whole row; its tag carries the row's
        // ProfileParameterUpload.
        vh.action.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - replace the contents of the view with that element
        ProfileParameterUpload profileParameterUpload = adapterUploadParameters.get(position);
        Context context = holder.itemView.getContext();
        int red = ResourcesCompat.getColor(context.getResources(), R.color.red, null);
        int green = ResourcesCompat.getColor(context.getResources(), R.color.green, null);
        holder.title.setText(profileParameterUpload.profileParameter.description);
        // In edit mode a row counts as filled if it has either a value or a file upload; filled
        // rows show remove in red and empty rows show add in green.
        if (mEditMode) {
            if (profileParameterUpload.value != null || profileParameterUpload.getFileUpload() != null) {
                holder.action.setText(R.string.my_profile_row_action_remove_document);
                holder.action.setTextColor(red);
            } else {
                holder.action.setText(R.string.my_profile_row_action_add_document);
                holder.action.setTextColor(green);
            }
        } else {
            // Outside edit mode only value is checked, so a row that has a file upload but no
            // value shows no action text.
            if (profileParameterUpload.value != null) {
                holder.action.setText(R.string.my_profile_show_document);
                holder.action.setTextColor(Color.BLACK);
            } else {
                holder.action.setText(null);
            }
        }
        // The tag is set on every bind because holders are recycled, and onClick repeats the same
        // checks on it.
        holder.action.setTag(profileParameterUpload);
    }

    @Override
    public int getItemCount() {
        return adapterUploadParameters.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof ProfileParameterUpload) {
            ProfileParameterUpload profileParameterUpload = (ProfileParameterUpload) v.getTag();
            if (mEditMode) {
                // The decision here repeats the one in onBindViewHolder, so the action taken
                // matches the label the user saw.
                if (profileParameterUpload.value != null || profileParameterUpload.getFileUpload() != null) {
                    onDocumentListener.onRemoveDocument(profileParameterUpload);
                    // The listener runs before this clearing, so it still sees the value and file
                    // being removed.
                    profileParameterUpload.value = null;
                    profileParameterUpload.setFileUpload(null);
                    notifyDataSetChanged();
                } else {
                    // Adding only tells the listener; the row stays empty until the listener's
                    // side fills in value or the file upload and the rows are rebound.
                    onDocumentListener.onAddDocument(profileParameterUpload);
                    notifyDataSetChanged();
                }
            } else {
                if (profileParameterUpload.value != null) {
                    onDocumentListener.onShowDocument(profileParameterUpload);
                }
            }
        }
    }

    public void setProfile(ArrayList<ProfileParameterUpload> profileParameterUploads) {
        adapterUploadParameters = profileParameterUploads;
        notifyDataSetChanged();
    }

    /**
     * Every row's label and click behaviour depend on this flag, so the whole list is rebound.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }
}
