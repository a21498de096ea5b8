/*
 * Shows the signed-in passenger's profile types and lets the passenger view, edit, request or
 * withdraw one of them. A loader fetches three lists: the system profiles, the passenger, and the
 * passenger's own profiles. onDataReady then fills the spinner, finds the approved and pending
 * profiles, and builds a ProfileManager whose state drives the field and document adapters and the
 * action button. Saving runs ProfileSaveSequence, a queue of asynchronous steps in which each
 * successful callback starts the next step. The pooling timer, the "passengerUpdated" broadcast
 * and a successful delete all restart loader 0, so every refresh passes through onLoadFinished and
 * onDataReady again.
 */
package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.ImagePicker;
import co.evmetec.common.PermissionAskNRun;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.FileUpload;
import co.evmetec.hoponv2.FileUploader;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.hoponv2.adapters.DocumentRecyclerAdapter;
import co.evmetec.hoponv2.adapters.ProfileFieldsAdapter;
import co.evmetec.hoponv2.loaders.MyProfileLoader;
import co.evmetec.hoponv2.profile.ProfileManager;
import co.evmetec.hoponv2.profile.ProfileParameterUpload;
import co.evmetec.hoponv2.profile.ProfileUrls;
import co.evmetec.hoponv2.profile.TaggedImagePicker;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the listener for its own buttons, spinner, loader, dialogs and document list, so every
 * UI event comes back to a method of this activity. State lives in the fields below and is copied
 * to the bundle in onSaveInstanceState.
 */
public class MyProfile extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<MyProfileLoader.MyProfileResponses>, HODialogV2.HoDialogListener, DocumentRecyclerAdapter.OnDocumentListener, AdapterView.OnItemSelectedListener {

    // the tag for the error dialog.
    private static final String DIALOG_ERROR = "dialogError";

    /**
     * Request code for the profile photo picker. onActivityResult tells it apart from
     * REQUEST_CODE_DOCUMENT (180), so the two values must stay different.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 178;

    /**
     * Bundle keys used both by onSaveInstanceState and by the restore in onCreate. Each value only
     * has to be unique and identical in both places.
     */
    private static final String PARCEL_KEY_PHOTO_IMAGE_PICKER = "parcelKeyPhotoImagePicker";
    private static final String PARCEL_KEY_CERTIFICATE_IMAGE_PICKER = "parcelKeyCertificateImagePicker";
    private static final String PARCEL_KEY_PROFILE_MANAGER = "parcelKeyProfileManager";

    private static final String PARCEL_KEY_SYSTEM_PROFILES = "parcelKeySystemProfiles";
    private static final String PARCEL_KEY_PASSENGER_PROFILES = "parcelKeyPassengerrofiles";
    private static final String PARCEL_KEY_PASSENGER = "parcelKeyPassenger";

    /**
     * Tag of the dialog shown when the passenger has no approved profile. onHODialogButtonClicked
     * finishes the activity for any button on a dialog with this tag.
     */
    private static final String DIALOG_ERROR_NO_APPROVE_PROFILE = "dialogNoApproveProfile";
    private static final String DIALOG_CANT_EDIT = "dialogCantEdit";
    private static final int REQUEST_CODE_DOCUMENT = 180;

    /**
     * Tag of the delete-confirmation dialog. onHODialogButtonClicked calls deleteProfile only when
     * the button value is 1.
     */
    private static final String HO_DIALOG_ASK_DELETE = "DialogAskDelete";
    private static final String PERMISSION_READ_EXTERNAL = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Request code passed to PermissionAskNRun. Permission results are forwarded to it in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_READ_STOREAGE = 324;
    private static final String HO_DIALOG_ERROR = "hoDialogError";

    /**
     * Built in onCreate for the storage and camera permissions. Each picker launch is handed to it
     * as a Runnable through askNRun.
     */
    private PermissionAskNRun permissionAskNRun;

    /**
     * Set in onCreate and cleared in onDestroy. Asynchronous callbacks that may outlive the
     * activity check it for null.
     */
    private VHolder holder;

    /**
     * Both pickers go into the saved-state bundle, so onActivityResult can still reach the picker
     * that launched the request if the activity was recreated while the picker was open.
     */
    private ImagePicker photoImagePicker;
    private TaggedImagePicker certificateImagePicker;

    // the manager of the profile that is selected
    private ProfileManager profileManager;

    // list of profiles returned by the system.
    // these profiles will be set into the drop down list for the passenger to choose from.
    private ArrayList<ProfileV2> systemProfiles;

    // list of profiles the passenger has
    private ArrayList<PassengerProfileV2> passengerProfiles;

    // passenger information for the currently logged passenger
    private PassengerV2 mPassenger;

    // holds the profile that the passenger can use (the approved one)
    private ProfileV2 approvedProfile;
    /**
     * Assigned to the same list as systemProfiles in onDataReady. The spinner adapter is built
     * from systemProfiles in the same order, so a spinner position indexes straight into this
     * list.
     */
    private ArrayList<ProfileV2> mSpinnerProfiles;

    // contains the urls for uploading and downloading items to the server.
    private ProfileUrls profileUrls;

    // the list for uploading/editing documents to the users profile
    private ProfileFieldsAdapter profileFieldsAdapter;
    /**
     * Takes this activity as its OnDocumentListener, so add, show and remove taps on documents
     * arrive in onAddDocument, onShowDocument and onRemoveDocument.
     */
    private DocumentRecyclerAdapter documentRecyclerAdapter;

    // used to create a boolean on if we should use pooling or not
    private boolean enablePooling;

    // holds a profile that the passenger has requested
    private ProfileV2 pendingProfile;

    /**
     * Created once, in the first onDataReady call with pooling enabled. onResume and onPause
     * restart and cancel it afterwards.
     */
    private RefreshTimer refreshTimer;
    private MyProfileBroadCastReceiver myProfileBroadCastReceiver;

    /**
     * Set after a successful delete so the next onDataReady reselects the approved profile even
     * when it has not changed. That call then clears it.
     */
    private boolean profileDeleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is read before any restore, because onDataReady, which may run from this
        // method, checks it when creating the timer.
        super.onCreate(savedInstanceState);

        enablePooling = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.pooling");
        // A restored bundle may hold null lists if the activity was saved before the first load
        // finished. The check further down handles that case.
        if (null != savedInstanceState) {
            // this will restore the image picker for the activity.
            photoImagePicker = savedInstanceState.getParcelable(PARCEL_KEY_PHOTO_IMAGE_PICKER);
            certificateImagePicker = savedInstanceState.getParcelable(PARCEL_KEY_CERTIFICATE_IMAGE_PICKER);

            profileManager = savedInstanceState.getParcelable(PARCEL_KEY_PROFILE_MANAGER);

            systemProfiles = savedInstanceState.getParcelableArrayList(PARCEL_KEY_SYSTEM_PROFILES);
            passengerProfiles = savedInstanceState.getParcelableArrayList(PARCEL_KEY_PASSENGER_PROFILES);
            // the passenger profile
            mPassenger = savedInstanceState.getParcelable(PARCEL_KEY_PASSENGER);
        }

        // ProfileUrls supplies the bucket names and base URLs that the upload steps use to build
        // stored values.
        profileUrls = new ProfileUrls(getBaseContext());
        // the layout of the activity
        setContentView(R.layout.activity_my_profile_with_photo);

        // use a holder system to hook into UI in the new layout
        holder = new VHolder(this);
        // VHolder must exist before createRecyclers and onDataReady, because both reach views
        // through it.
        holder.setOnClickListeners(this);
        // declare the class as the listener for the spinner
        holder.setOnItemSelectedListeners(this);

        // Sets the toolbar as the action bar so the home arrow is delivered to
        // onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        createRecyclers();

        try {
            // If the builder throws, the exception is only printed and permissionAskNRun stays
            // null.
            permissionAskNRun = new PermissionAskNRun.Builder()
                    .setRequestCode(REQUEST_CODE_READ_STOREAGE)
                    .setPermissions(new String[]{
                            PERMISSION_READ_EXTERNAL,
                            Manifest.permission.CAMERA
                    })
                    .setActivity(this)
                    .build();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // A fresh start, or a restore before the first load finished, starts the loader.
        // Otherwise a restored activity uses the lists saved in the bundle.
        if (null == savedInstanceState || null == systemProfiles) {
            // show progress bar
            holder.progress.setVisibility(View.VISIBLE);
            // Loader id 0 is the same id restarted by the timer, the receiver, deleteProfile and
            // the final save step, so each of them re-runs this one load.
            getLoaderManager().initLoader(0, null, this);
        } else {
            // no need to show progress bar
            onDataReady(savedInstanceState);
        }

        // Only created here. It is registered in onResume and unregistered in onPause, so
        // broadcasts are received only while the activity is in the foreground.
        myProfileBroadCastReceiver = new MyProfileBroadCastReceiver();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so an open drawer closes first
        // instead of leaving the screen.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Writes the pickers, the current ProfileManager and all three loaded lists. On recreation
     * onCreate can then call onDataReady directly and skip the network load.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saving the image picker to eb restored on onCreate.
        outState.putParcelable(PARCEL_KEY_PHOTO_IMAGE_PICKER, photoImagePicker);
        outState.putParcelable(PARCEL_KEY_CERTIFICATE_IMAGE_PICKER, certificateImagePicker);

        outState.putParcelable(PARCEL_KEY_PROFILE_MANAGER, profileManager);
        outState.putParcelableArrayList(PARCEL_KEY_SYSTEM_PROFILES, systemProfiles);
        outState.putParcelableArrayList(PARCEL_KEY_PASSENGER_PROFILES, passengerProfiles);
        outState.putParcelable(PARCEL_KEY_PASSENGER, mPassenger);

        // super runs last, after this class has added its own entries to outState.
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds both adapters and attaches them to their RecyclerViews. A GridLayoutManager with span
     * count 1 lays the parameter rows out as a single column.
     */
    private void createRecyclers() {
        profileFieldsAdapter = new ProfileFieldsAdapter();
        documentRecyclerAdapter = new DocumentRecyclerAdapter(this);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 1);

        holder.profileParameterRecycler.setLayoutManager(layoutManager);
        holder.profileParameterRecycler.setAdapter(profileFieldsAdapter);

        holder.documentRecycler.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        holder.documentRecycler.setAdapter(documentRecyclerAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The timer is only restarted here once onDataReady has created it. Until the first load
        // completes, the null check skips this.
        if (enablePooling) {
            if (null != refreshTimer) {
                refreshTimer.start();
            }
        }

        // The action must match the string checked in MyProfileBroadCastReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter("passengerUpdated");

        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(myProfileBroadCastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops loader restarts while the screen is hidden. onResume starts the
        // countdown again.
        if (enablePooling) {
            if (null != refreshTimer) {
                refreshTimer.cancel();
            }
            // While a request waits for approval, the background profile check takes over.
            if (null != pendingProfile) {
                PreloadService.setRepeatProfileCheck(getBaseContext());
            }
        }

        if (null != myProfileBroadCastReceiver) {
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(myProfileBroadCastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer. Only a second back press leaves the
        // activity.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id. The action button and the camera button are the two ids handled
        // here.
        switch (v.getId()) {
            case R.id.myProfileActionButton:
                onActionButtonClicked();
                break;
            case R.id.takePicture:
                // The photo picker can only be opened while the current profile is in edit mode.
                if (profileManager.editable) {
                    startActivityForPicture();
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Each selection builds a new ProfileManager with a null status, so edits not yet saved on
        // the previously shown profile are dropped.
        onProfileSelected(mSpinnerProfiles.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing.
    }

    /**
     * called when the user clicks on the action button.
     * depending on the state of the selected profile it saves the changes, asks to delete the pending request,
     * tells the passenger that he can't edit, or starts editing.
     */
    private void onActionButtonClicked() {
        if (null == profileManager) {
            return;
        }

        if (profileManager.editable) {
            saveChanges();
        } else if (profileManager.isPending) {
            askDeleteProfile();
        } else if (null != pendingProfile) {
            promptNoEdit();
        } else if (profileManager.isRequestable) {
            editProfile();
        } else {
            // to prevent staying in edit-mode (change profile from a requestable to a not requested.
            profileManager.setEditable(false);
            editFields(false);
            holder.showProfileChooser(true);
        }
    }

    /**
     * Turns on editing for the fields and document adapters, switches the button to the save label
     * and shows the camera button. The next click then takes the saveChanges branch.
     */
    private void editProfile() {

        profileManager.setEditable(true);
        editFields(true);

        holder.showProfileChooser(true);

        // show the user the correct action to handle
        holder.actionButton.setText(R.string.my_profile_action_save_profile);
        holder.takePicture.setVisibility(View.VISIBLE);
    }

    /**
     * Informational only. The tag has no case in onHODialogButtonClicked, so dismissing it has no
     * further effect.
     */
    private void promptNoEdit() {
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.my_profile_cant_edit_title)
                .setMessage(R.string.my_profile_cant_edit_message)
                .setPositiveButton(R.string.all_action_dismiss)
                .show(getSupportFragmentManager(), DIALOG_CANT_EDIT);
    }

    /**
     * shows a dialog to ask the passenger if he wants to delete the pending request.
     * if the passenger chooses to delete, the pending request is deleted.
     */
    private void askDeleteProfile() {
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.my_profile_ask_delete_profile_title)
                .setMessage(R.string.my_profile_ask_delete_profile_message)
                .setPositiveButton(R.string.my_profile_positive_button_action_delete)
                .setNegativeButton(R.string.all_action_dismiss)
                .show(getSupportFragmentManager(), HO_DIALOG_ASK_DELETE);

    }

    /**
     * Each document field gets its own picker name, built as "ip" plus the field name.
     * TaggedImagePicker keeps the picker together with its ProfileParameterUpload, so the result
     * in onActivityResult updates the right parameter.
     */
    private void startActivityForDocument(final ProfileParameterUpload profileParameterUpload) {
        permissionAskNRun.askNRun(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException while creating the picker is only printed, and no picker
                    // activity is started.
                    ImagePicker imagePicker = new ImagePicker(getBaseContext(), getString(R.string.action_select_or_take_picture_vehicle), "ip" + profileParameterUpload.profileParameter.fieldName);
                    certificateImagePicker = new TaggedImagePicker(imagePicker, profileParameterUpload);

                    Intent takeVehiclePictureIntent = certificateImagePicker.imagePicker.createImageRequestIntent(getBaseContext(), false);

                    startActivityForResult(takeVehiclePictureIntent, REQUEST_CODE_DOCUMENT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The picker name "profilePhoto" is fixed. Picking a new photo replaces photoImagePicker, and
     * onActivityResult uses the latest one.
     */
    private void startActivityForPicture() {

        permissionAskNRun.askNRun(new Runnable() {
            @Override
            public void run() {

                try {
                    photoImagePicker = new ImagePicker(getBaseContext(), getString(R.string.action_select_or_take_picture_vehicle), "profilePhoto");
                    Intent takeVehiclePictureIntent = photoImagePicker.createImageRequestIntent(getBaseContext(), true);
                    startActivityForResult(takeVehiclePictureIntent, REQUEST_CODE_TAKE_PICTURE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });


    }

//----------------------------------------------------------------------------------------------

    /**
     * check if we can send a request the the system.
     * if true, we can start the saving process.
     * upload a picture and certificates in the saving process if needed.
     * send a Put request to the backend.
     * if the profile is auto approved, request the passenger again.
     */
    private void saveChanges() {

        if (profileManager.canSaveProfile(getBaseContext())) {
            // Builds the step queue at this moment, so the queue reflects the files selected up to
            // this click.
            new ProfileSaveSequence(profileManager.isAutoApprove).execute();
        } else {
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.my_profile_dialog_title_failed_requesting_profile)
                    .setMessage(getString(R.string.my_profile_dialog_message_paramter_is_required_format, profileManager.whyCannotSave()))
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), HO_DIALOG_ERROR);
        }
    }

    /**
     * The null status is passed to ProfileManager, which then treats the profile as not pending.
     */
    public void onProfileSelected(ProfileV2 profile) {
        // null staus because we know it is not pending
        profileManager = new ProfileManager(profile, mPassenger, passengerProfiles, null);

        loadProfile();
    }


    /**
     * Used where the passenger's actual status for the profile is known, such as the approved
     * entry in onDataReady.
     */
    public void onProfileSelected(ProfileV2 profile, String status) {
        profileManager = new ProfileManager(profile, mPassenger, passengerProfiles, status);

        loadProfile();
    }


    /**
     * Sets photo and document visibility first, then picks one of four modes. Pending is read-only
     * with a delete button. Approved is read-only with an edit button. Rejected is editable and
     * shows the status description. Any other state is editable with a save button. Finally both
     * adapters receive the current parameter lists.
     */
    private void loadProfile() {

        // load photo
        loadProfilePhoto();

        // load document
        loadProfileDocument();

        // load fields
        if (profileManager.isPending) {
            editFields(false);
            holder.takePicture.setVisibility(View.GONE);

            holder.pendingLabel.setVisibility(View.VISIBLE);
            holder.pendingProfileName.setText(profileManager.name);

            holder.actionButton.setText(R.string.my_profile_action_delete_profile);
        } else if (profileManager.isApproved) {
            editFields(false);
            // we are not allowed to edit and approved
            holder.takePicture.setVisibility(View.GONE);
            holder.pendingProfileName.setText(null);

            holder.actionButton.setText(R.string.my_profile_action_edit_profile);

            holder.pendingLabel.setVisibility(View.GONE);
        } else if (profileManager.isRejected) {
            holder.setPending(false);

            editFields(true);
            holder.takePicture.setVisibility(View.VISIBLE);

            // For a rejected profile the pending-name view is reused to show the rejection
            // description.
            holder.pendingProfileName.setText(profileManager.statusDescription);
            holder.actionButton.setText(R.string.my_profile_action_save_profile);

            holder.pendingLabel.setVisibility(View.GONE);
        } else {
            holder.setPending(false);
            editFields(true);
            holder.takePicture.setVisibility(View.VISIBLE);

            holder.pendingProfileName.setText(null);
            holder.actionButton.setText(R.string.my_profile_action_save_profile);

            holder.pendingLabel.setVisibility(View.GONE);
        }

        // The adapters are fed after the mode is set, so they get both the edit mode and the new
        // rows.
        profileFieldsAdapter.setProfile(profileManager.adapterTextParameters);
        documentRecyclerAdapter.setProfile(profileManager.adapterDocumentUploadParameters);

    }

    private void loadProfileDocument() {
        holder.showDocument(profileManager.hasDocumentUpload());
    }

    /**
     * Picks the picture source in priority order: a local file waiting to be uploaded, then the
     * uploaded link in value, then the placeholder drawable. Example: after a successful photo
     * upload the FileUpload is cleared and value holds the URL, so the second branch loads it from
     * the network.
     */
    private void loadProfilePhoto() {

        // The photo container is visible only when the profile has a photo parameter. Without one,
        // nothing below runs.
        holder.showProfilePhoto(null != profileManager.getPhotoUpload());

        if (null != profileManager.getPhotoUpload()) {
            // This means that we have created a profileParameterUpload object for this activity to know where to upload the file to
            // we still need to check if there is a fileUpload object that is currently being uploaded befor using the value field
            String imageLink = profileManager.getPhotoUpload().value;
            if (null != profileManager.getPhotoUpload().getFileUpload()) {
                // we have a file to show to the passenger (this means it is locally cached in the activity.)
                Transformation transformation = new RoundedTransformationBuilder()
                        .scaleType(ImageView.ScaleType.CENTER_INSIDE)
                        .oval(true)
                        .build();

                Picasso.with(getBaseContext())
                        .load(profileManager.getPhotoUpload().getFileUpload().file)
                        .resizeDimen(R.dimen.profile_photo_size, R.dimen.profile_photo_size)
                        .centerCrop()
                        .transform(transformation)
                        .into(holder.profile);
            } else if (null != imageLink) {
                // no local file, it means the file is uploaded.

                Transformation transformation = new RoundedTransformationBuilder()
                        .scaleType(ImageView.ScaleType.CENTER_INSIDE)
                        .oval(true)
                        .build();

                Picasso
                        .with(getBaseContext())
                        .load(imageLink)
                        .resizeDimen(R.dimen.profile_photo_size, R.dimen.profile_photo_size)
                        .centerCrop()
                        .transform(transformation)
                        .into(holder.profile);
            } else {
                // no local file and no image url
                holder.profile.setImageResource(R.drawable.profile_pic);
            }
        }
    }

    /**
     * Both adapters always switch together, so text fields and document rows share one edit state.
     */
    private void editFields(boolean enable) {
        profileFieldsAdapter.setEditMode(enable);
        documentRecyclerAdapter.setEditMode(enable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionAskNRun finish a pending askNRun once the user answers the
        // permission dialog.
        permissionAskNRun.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so late callbacks can tell the views are gone. The final save step and the
        // upload failure paths check for this.
        holder = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on the request code. Each case uses the picker stored in its field, which may
        // have come back from the bundle.
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PICTURE:
                // The listener runs once the picker has the file. The file is attached to the
                // photo parameter as a FileUpload, which is what ProfileSaveSequence later checks
                // to decide whether to upload.
                photoImagePicker.processActivityResult(getBaseContext(), resultCode, data, new ImagePicker.OnImageReadyListener() {
                    @Override
                    public void onFileReady(File file, String path, String orientation) {
                        profileManager.getPhotoUpload().setFileUpload(new FileUpload(file, path, orientation));

                        Transformation transformation = new RoundedTransformationBuilder()
                                .scaleType(ImageView.ScaleType.CENTER_INSIDE)
                                .oval(true)
                                .build();

                        Picasso.with(getBaseContext())
                                .load(profileManager.getPhotoUpload().getFileUpload().file)
                                .resizeDimen(R.dimen.profile_photo_size, R.dimen.profile_photo_size)
                                .centerCrop()
                                .transform(transformation)
                                .into(holder.profile);
                    }
                });
                break;
            case REQUEST_CODE_DOCUMENT:
                // updateDocumentUploadParameter attaches the file to the parameter tagged on the
                // picker. The adapter is then refreshed and the document icon switches to its
                // checked image.
                certificateImagePicker.imagePicker.processActivityResult(getBaseContext(), resultCode, data, new ImagePicker.OnImageReadyListener() {
                    @Override
                    public void onFileReady(File file, String path, String orientation) {

                        profileManager.updateDocumentUploadParameter(certificateImagePicker.profileParameterUpload, new FileUpload(file, path, orientation));
                        documentRecyclerAdapter.notifyDataSetChanged();
                        holder.setHaveCertificate(true);
                    }
                });
                break;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public Loader<MyProfileLoader.MyProfileResponses> onCreateLoader(int id, Bundle args) {
        return new MyProfileLoader(getApplicationContext());
    }

    /**
     * The progress bar is hidden before any check, so it also disappears for null or failed
     * results.
     */
    @Override
    public void onLoadFinished(Loader<MyProfileLoader.MyProfileResponses> loader, MyProfileLoader.MyProfileResponses responses) {
        // hide progress
        holder.progress.setVisibility(View.GONE);
        if (null == responses) {
            return;
        }

        // Exceptions are shown in one of two dialogs, depending on the preLoadCache flag. No data
        // fields change, so the previous lists stay in use.
        if (null != responses.exception) {

            boolean preloadCache = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.preLoadCache");

            if (preloadCache) {
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setTitle(R.string.my_profile_failed_loading_profiles)
                        .setMessage(R.string.dialog_message_com_error_hkm)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), HO_DIALOG_ERROR);
            } else {
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setTitle(R.string.my_profile_failed_loading_profiles)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), HO_DIALOG_ERROR);
            }

            return;
        }

        // All three bodies are assigned before onDataReady, which reads all three lists. The null
        // bundle argument selects the fresh-load branch there.
        if (responses.isSuccessful) {
            systemProfiles = responses.profileResponse.body().getData();
            mPassenger = responses.passengerResponse.body().getData();
            passengerProfiles = responses.passengerProfilesResponse.body().getData();

            onDataReady(null);
        } else {
            // handle unsuccessful
            if (responses.isUnAuthorized) {
                setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                finish();
            } else if (null != responses.errorBody) {
                GlobalActions.handleOtherResponseErrors(this, responses.errorBody, DIALOG_ERROR);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<MyProfileLoader.MyProfileResponses> loader) {

    }

    /**
     * Spinner entries are the profile names in systemProfiles order. The selection is found by
     * name through getPosition, so with duplicate names the first match is chosen.
     */
    public void setSpinnerAdapter() {
        ArrayList<String> names = new ArrayList<>();
        for (ProfileV2 profile : systemProfiles) {
            names.add(profile.name);
        }

        // Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_my_profile_spinner, names);

        // select the approved profile once the spinner is laid out
        holder.profileTypeSpinner.post(new Runnable() {
            public void run() {
                holder.profileTypeSpinner.setSelection(adapter.getPosition(approvedProfile.name));
            }
        });

        // Apply the adapter to the spinner
        holder.profileTypeSpinner.setAdapter(adapter);

    }

    /**
     * Runs after every load and after a restore. It fills the spinner once, requires an approved
     * profile, records the pending one, and reselects the approved profile only when needed. The
     * argument is only used to choose between the fresh and restored paths.
     */
    private void onDataReady(Bundle savedIinstanceState) {

        mSpinnerProfiles = systemProfiles;
        // The adapter is built only once. Later reloads keep the spinner as it is, even if the
        // system profile list changed.
        if (holder.profileTypeSpinner.getAdapter() == null) {
            setSpinnerAdapter();
        }

        // receive the profileV2s that the passenger have
        PassengerProfileV2 approvedPassengerProfile = PassengerProfileV2.getFirstApprovedProfile(passengerProfiles);
        // Without an approved profile the method stops here. The dialog's tag makes any button
        // press finish the activity.
        if (null == approvedPassengerProfile) {
            // we don't have an approved profile from the system for this user.

            // show alert dialog
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.my_profile_error_title)
                    .setMessage(R.string.my_profile_no_approve_profile)
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_ERROR_NO_APPROVE_PROFILE);

            return;
        }

        // check for a pending profile
        PassengerProfileV2 pendingPassengerProfile = PassengerProfileV2.getPeding(passengerProfiles);
        if (null != pendingPassengerProfile) {
            // we have a profile pending for the passenger
            pendingProfile = getProfileById(pendingPassengerProfile.profileId);
        } else {
            pendingProfile = null;
        }

        holder.showPending(null != pendingProfile);

        // set the approved profile.
        boolean profileChanged = true;
        if (null != approvedProfile) {
            // check if they are still equals.
            boolean sameProfile = approvedProfile.equals(getProfileById(approvedPassengerProfile.profileId));
            profileChanged = !sameProfile;
        }
        approvedProfile = getProfileById(approvedPassengerProfile.profileId);

        // if the activity was restored we should leave its state like it was.
        // if there is no approved profile something is wrong (it will not be null but more something that should not happen.
        if (null == savedIinstanceState) {
            if (null != approvedProfile) {

                if (profileChanged || profileDeleted) {
                    profileDeleted = false;
                    onProfileSelected(approvedProfile, approvedPassengerProfile.status.name);
                }
            } else {
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setTitle(R.string.my_profile_error_title)
                        .setMessage(R.string.my_profile_no_approve_profile)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR_NO_APPROVE_PROFILE);

            }
        } else {
            loadProfile();
        }

        // The timer is created once per activity instance and started right away. onResume and
        // onPause manage it afterwards.
        if (enablePooling && null == refreshTimer) {
            refreshTimer = new RefreshTimer();
            refreshTimer.start();
        }
    }

    /**
     * Linear scan of systemProfiles returning the first profile whose id matches, or null when
     * none does.
     */
    public ProfileV2 getProfileById(long id) {
        for (ProfileV2 profile : systemProfiles) {
            if (id == profile.id) {
                return profile;
            }
        }

        return null;
    }


    @Override
    public void onHODialogButtonClicked(String tag, int buttonClicked) {
        // Only value 1 on the delete prompt has an effect. A dialog with
        // DIALOG_ERROR_NO_APPROVE_PROFILE finishes the activity whatever was clicked.
        if (HO_DIALOG_ASK_DELETE.equals(tag)) {
            if (buttonClicked == 1) {
                deleteProfile();
            }
        } else if (DIALOG_ERROR_NO_APPROVE_PROFILE.equals(tag)) {
            finish();
        }
    }


    /**
     * Sends the delete for the id of pendingProfile. On success the reload, together with
     * profileDeleted, makes onDataReady reselect the approved profile.
     */
    private void deleteProfile() {

        try {
            RestClientV2.getClient(getBaseContext())
                    .api
                    .deleteProfile(pendingProfile.id)
                    .enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            if (response.isSuccessful()) {
                                // pendingProfile is cleared before the reload, so the action
                                // button stops blocking edits at once.
                                pendingProfile = null;
                                Toast.makeText(getBaseContext(), R.string.my_profile_profile_request_deleted, Toast.LENGTH_LONG).show();
                                profileDeleted = true;
                                getLoaderManager().restartLoader(0, null, MyProfile.this);
                            } else {
                                // A 401 returns the deauthentication result and finishes. Other
                                // errors go to the shared error handler.
                                if (response.code() == 401) {
                                    setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                                    finish();
                                } else {
                                    GlobalActions.handleOtherResponseErrors(MyProfile.this, response.errorBody(), DIALOG_ERROR);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    @Override
    public void onAddDocument(ProfileParameterUpload parameterUpload) {
        // Documents can only be added while the profile is in edit mode. The picker's result is
        // handled in onActivityResult.
        if (profileManager.editable) {
            startActivityForDocument(parameterUpload);
        }
    }

    @Override
    public void onShowDocument(ProfileParameterUpload parameterUpload) {
        // The parameter's value is parsed as a URI and handed to any app that handles ACTION_VIEW
        // for it.
        Intent urlActionIntent = new Intent(Intent.ACTION_VIEW);
        urlActionIntent.setData(Uri.parse(parameterUpload.value));
        startActivity(urlActionIntent);
    }

    @Override
    public void onRemoveDocument(ProfileParameterUpload parameterUpload) {

    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment fragment) {
        return null;
    }

    //--------------------
    // Pooling handling
    class RefreshTimer extends CountDownTimer {

        /**
         * Eight seconds between loader restarts.
         */
        private static final long POOLING_INTERVAL_MILLI = 8 * 1000;

        public RefreshTimer() {
            // With Long.MAX_VALUE as the total duration, the countdown in practice never ends. It
            // ticks every POOLING_INTERVAL_MILLI until cancel is called.
            super(Long.MAX_VALUE, POOLING_INTERVAL_MILLI);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick reloads all three lists. onDataReady then updates the pending state and
            // reselects only if the approved profile changed.
            getLoaderManager().restartLoader(0, null, MyProfile.this);
        }

        @Override
        public void onFinish() {
            // do nothing
        }
    }

    //--------------------
    // MyProfileBroadCastReceiver receiver

    class MyProfileBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action is checked again here, because onReceive is called for whatever intent
            // the receiver gets.
            if ("passengerUpdated".equals(action)) {
                getLoaderManager().restartLoader(0, null, MyProfile.this);
            }
        }
    }


    /**
     * The steps run strictly in order and share one queue: photo upload, certificate uploads, the
     * profile PUT, an optional passenger refresh, and a final UI step. Each asynchronous callback
     * polls the next step only on success, so any failure ends the chain. Example: a new photo
     * plus two new certificates with auto approve gives six steps.
     */
    class ProfileSaveSequence {

        /**
         * Filled once in the constructor and drained by each step's callback. Steps left in the
         * queue after a failure are never run.
         */
        Queue<Runnable> steps;

        ProfileSaveSequence(final boolean isAutoApprove) {

            steps = new LinkedList<>();
            // The photo is queued only when a local file is waiting. An already uploaded photo
            // keeps its value.
            if (null != profileManager.getPhotoUpload() && null != profileManager.getPhotoUpload().getFileUpload()) {
                steps.add(new uploadProfileImages());
            }

            for (ProfileParameterUpload parameterUpload : profileManager.adapterDocumentUploadParameters) {
                // Only documents with no stored value and a local file are uploaded. Example:
                // after a successful upload value is set, so a later save skips that document.
                // After a failed upload value is null again and the file is still attached, so a
                // retry queues it again.
                if (null == parameterUpload.value && null != parameterUpload.getFileUpload()) {
                    steps.add(new uploadProfileCertificate(parameterUpload));
                }
            }

            // The PUT is always queued after the uploads. getRequestParameters is called only when
            // this step runs, so it sees the URLs the upload steps just stored.
            steps.add(new sendProfileRequest());

            if (isAutoApprove) {
                // if the profile request is auto approved we request the passenger again.
                steps.add(new PassengerRequest());
            }

            // The final step also runs after the activity is gone. It checks holder before
            // touching any view.
            steps.add(new Runnable() {
                @Override
                public void run() {
                    if (null == holder) {
                        return;
                    }
                    holder.progress.setVisibility(View.GONE);
                    editFields(false);

                    if (null != approvedProfile) {
                        // Selecting the approved profile again with a null status rebuilds the
                        // ProfileManager and leaves edit mode.
                        onProfileSelected(approvedProfile, null);
                    }

                    getLoaderManager().restartLoader(0, null, MyProfile.this);

                    // Without auto approve the passenger is told the request is under review and
                    // stays on the screen. With auto approve the screen closes.
                    if (!isAutoApprove) {
                        new HODialogV2.Builder(MyProfile.this, R.style.HoDialogV2)
                                .setTitle(R.string.my_profile_dialog_title_request_is_being_reviewed)
                                .setMessage(R.string.my_profile_dialog_message_request_is_being_reviewed)
                                .setPositiveButton(R.string.all_action_dismiss)
                                .show(getSupportFragmentManager(), HO_DIALOG_ERROR);
                    } else {
                        // close the screen if the passenger has been auto approved
                        finish();
                    }
                }
            });
        }

        /**
         * Shows the progress bar and runs only the first step synchronously. Every later step is
         * started by the previous step's callback.
         */
        void execute() {
            // show progress bar for user
            holder.progress.setVisibility(View.VISIBLE);

            Runnable next = steps.poll();
            if (null != next) {
                next.run();
            }
        }

        class uploadProfileImages implements Runnable {

            @Override
            public void run() {
                // Uploads the local photo file to the profile-image bucket. The listener decides
                // whether the chain continues.
                new FileUploader(getBaseContext()).upload(profileUrls.bucketProfileImages, profileManager.getPhotoUpload().getFileUpload(), new FileUploader.FileUploaderListener() {
                    @Override
                    public void onUploadFinish(FileUpload fileUpload, boolean isUploaded) {
                        // On success the local file is deleted and detached, and value becomes the
                        // picture base URL, "/", and the uploaded name. Example: base "B" and name
                        // "n.jpg" give "B/n.jpg".
                        if (isUploaded) {
                            // delete the file to avoid spacing on the decive.
                            fileUpload.file.delete();
                            profileManager.getPhotoUpload().setFileUpload(null);
                            profileManager.getPhotoUpload().value = profileUrls.pictureBaseUrl + "/" + fileUpload.getName();

                            // Perform the next step in the upload process
                            Runnable step = steps.poll();
                            if (null != step) {
                                step.run();
                            }

                        } else {

                            // On failure the remaining steps are dropped, the placeholder image is
                            // restored if the views still exist, and an error dialog is shown.
                            if (null != holder) {
                                // remove progress bar
                                holder.progress.setVisibility(View.GONE);
                                holder.profile.setImageResource(R.drawable.profile_pic);
                            }

                            // The crash log records whether the local file still exists.
                            HOCrashManager.getInstance().logException(new RuntimeException("fileExists" + fileUpload.file.exists()));

                            fileUpload.file.deleteOnExit();
                            profileManager.getPhotoUpload().value = null;

                            new HODialogV2.Builder(MyProfile.this, R.style.HoDialogV2)
                                    .setTitle(R.string.my_profile_dialog_title_failed_requesting_profile)
                                    .setMessage(R.string.my_profile_dialog_message_photo_upload_failed)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), HO_DIALOG_ERROR);

                        }
                    }
                });
            }

        }

        /**
         * uploads a profile certificate to the system and stores its url in the parameter.
         */
        class uploadProfileCertificate implements Runnable {

            private ProfileParameterUpload profileParameterUpload;

            public uploadProfileCertificate(ProfileParameterUpload profileParameterUpload) {
                this.profileParameterUpload = profileParameterUpload;
            }

            @Override
            public void run() {
                // Uploads this parameter's local file to the certificate bucket.
                new FileUploader(getBaseContext()).upload(profileUrls.bucketCertificate, profileParameterUpload.getFileUpload(), new FileUploader.FileUploaderListener() {
                    @Override
                    public void onUploadFinish(FileUpload fileUpload, boolean isUploaded) {
                        if (isUploaded) {
                            // delete the file to avoid spacing on the decive.
                            fileUpload.file.delete();
                            // The stored URL is the document base URL, "/", and the uploaded file
                            // name. The FileUpload stays attached, but the non-null value keeps
                            // the constructor from uploading it again.
                            profileParameterUpload.value = profileUrls.documentBaseUrl + "/" + profileParameterUpload.getFileUpload().getName();
                            // Perform the next step in the upload process
                            Runnable step = steps.poll();
                            if (null != step) {
                                step.run();
                            }
                        } else {
                            if (null != holder) {
                                // remove progress bar
                                holder.progress.setVisibility(View.GONE);
                            }
                            // Show fail dialog
                            fileUpload.file.deleteOnExit();
                            // Clearing value lets the next save queue this document again.
                            profileParameterUpload.value = null;

                            new HODialogV2.Builder(MyProfile.this, R.style.HoDialogV2)
                                    .setTitle(R.string.my_profile_dialog_title_failed_requesting_profile)
                                    .setMessage(R.string.failed_request_profile_certificate_upload_failed)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), HO_DIALOG_ERROR);

                        }
                    }
                });
            }
        }

        /**
         * sends a put request to the server ordering it to edit our parameter with the values we send it
         */
        class sendProfileRequest implements Runnable {

            @Override
            public void run() {

                try {

                    // The request body comes from getRequestParameters, read only now, after any
                    // upload steps have filled in their URLs.
                    Call<ResponseBody> putCall = RestClientV2.getClient(getBaseContext())
                            .api
                            .putProfile(profileManager.getRequestParameters(), profileManager.profileID);

                    putCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {

                                // On success the chain continues with the passenger refresh or the
                                // final step.
                                Runnable step = steps.poll();
                                if (null != step) {
                                    step.run();
                                }
                            } else {
                                // A 401 returns the deauthentication result and finishes, and no
                                // later steps run.
                                if (response.code() == 401) {
                                    setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                                    finish();
                                } else {
                                    holder.progress.setVisibility(View.GONE);
                                    GlobalActions.handleOtherResponseErrors(MyProfile.this, response.errorBody(), DIALOG_ERROR);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            holder.progress.setVisibility(View.INVISIBLE);

                            // show fail dialog.
                            new HODialogV2.Builder(MyProfile.this, R.style.HoDialogV2)
                                    .setTitle(R.string.my_profile_profile_request_fail)
                                    .setMessage(R.string.dialog_message_communication_error)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), DIALOG_ERROR);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                }

            }
        }

        /**
         * Refreshes the passenger after an auto-approved request so the cached and displayed
         * passenger match the server.
         */
        class PassengerRequest implements Runnable {

            @Override
            public void run() {

                  // The app repository is asked to refresh before this step's own request to the
                  // me endpoint.
                  final EvmeTecApp app = (EvmeTecApp) getApplication();
                    app.getRepository().refreshPassenger();
                try {


                    RestClientV2.getClient(getBaseContext())
                            .api
                            .me()
                            .enqueue(new retrofit2.Callback<PassengerResponseBodyV2>() {
                                @Override
                                public void onResponse(Call<PassengerResponseBodyV2> call, Response<PassengerResponseBodyV2> response) {

                                    if (response.isSuccessful()) {
                                        // handle passenger data
                                        PassengerV2 newPassenger = response.body().getData();
                                        if (null != newPassenger) {
                                            try {
                                                // checkData throws DataCheckException when the
                                                // passenger object fails its checks. In that case
                                                // the passenger is not replaced, but the chain still
                                                // continues below.
                                                newPassenger.checkData();

                                                // The passenger is replaced only when the new
                                                // updatedAt is later than the current one. With no
                                                // current passenger nothing is replaced.
                                                if (null != mPassenger && newPassenger.updatedAt.isAfter(mPassenger.updatedAt)) {
                                                    // The cache entry under "keyPassenger" expires seven
                                                    // days from now.
                                                    Calendar c = Calendar.getInstance();
                                                    c.add(Calendar.DAY_OF_MONTH, 7);
                                                    HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("keyPassenger", c.getTime(), newPassenger);

                                                    mPassenger = newPassenger;
                                                    holder.setFullName(mPassenger.firstName, mPassenger.lastName);
                                                }

                                            } catch (DataCheckException e) {
                                                HOCrashManager.getInstance().logException(e);
                                                if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
                                                    new HODialogV2.Builder(MyProfile.this, R.style.HoDialogV2)
                                                            .setTitle("class PassengerRequest failed checking passenger object from api.me()")
                                                            .setMessage(e.getMessage())
                                                            .setPositiveButton(R.string.all_action_dismiss)
                                                            .show(getSupportFragmentManager(), DIALOG_ERROR);

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                HOCrashManager.getInstance().logException(e);
                                            }
                                        }

                                        // Reached whether or not the passenger was replaced, so
                                        // the final UI step still runs after a null body or a
                                        // failed check.
                                        Runnable step = steps.poll();
                                        if (null != step) {
                                            step.run();
                                        }

                                    } else {

                                        // A 401 ends the chain with the deauthentication result.
                                        // Other errors hide the progress bar and go to the shared
                                        // handler.
                                        if (response.code() == 401) {
                                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                                            finish();
                                        } else {
                                            holder.progress.setVisibility(View.GONE);
                                            // failed loading new passengers.
                                            GlobalActions.handleOtherResponseErrors(MyProfile.this, response.errorBody(), DIALOG_ERROR);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<PassengerResponseBodyV2> call, Throwable t) {
                                    // A network failure only hides the progress bar. No next step
                                    // is polled, so the final step does not run.
                                    holder.progress.setVisibility(View.INVISIBLE);
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                }

            }
        }
    }

    /**
     * Looks up every view once from the activity's content view. The constructor also sets the
     * starting visibility: pending label, photo container and document container hidden, name
     * empty.
     */
    static class VHolder {
        final Button actionButton;
        final RecyclerView profileParameterRecycler;
        final RecyclerView documentRecycler;
        final View progress;
        final ImageView profile;
        final ImageView pickDocument;
        final View takePicture;
        final Spinner profileTypeSpinner;
        final TextView fullName;
        final View pendingLabel;
        final TextView pendingProfileName;

        final View documentContainer;
        final View profilePictureContainer;

        public VHolder(Activity activity) {
            fullName = (TextView) activity.findViewById(R.id.myProfileFullName);
            profileParameterRecycler = (RecyclerView) activity.findViewById(R.id.profileParameter);
            documentRecycler = (RecyclerView) activity.findViewById(R.id.documentList);
            actionButton = (Button) activity.findViewById(R.id.myProfileActionButton);
            progress = activity.findViewById(R.id.progress);
            profile = (ImageView) activity.findViewById(R.id.profilePicture);
            takePicture = activity.findViewById(R.id.takePicture);
            pickDocument = (ImageView) activity.findViewById(R.id.pickDocument);
            profilePictureContainer = activity.findViewById(R.id.profilePictureContainer);
            documentContainer = activity.findViewById(R.id.documentContainer);
            pendingLabel = activity.findViewById(R.id.pendingLabel);
            pendingProfileName = (TextView) activity.findViewById(R.id.myProfilePendingProfileName);

            pendingLabel.setVisibility(View.GONE);
            profilePictureContainer.setVisibility(View.GONE);
            documentContainer.setVisibility(View.GONE);

            // default (uninitialized) full name
            fullName.setText(null);

            profileTypeSpinner = (Spinner) activity.findViewById(R.id.profile_type_spinner);
            // The spinner is made non-clickable here.
            profileTypeSpinner.setClickable(false);
        }

        /**
         * The document picker, the camera button and the action button all report to the same
         * listener, which switches on the view id.
         */
        void setOnClickListeners(View.OnClickListener listener) {
            takePicture.setOnClickListener(listener);
            pickDocument.setOnClickListener(listener);
            actionButton.setOnClickListener(listener);


        }

        void setOnItemSelectedListeners(AdapterView.OnItemSelectedListener listener) {
            profileTypeSpinner.setOnItemSelectedListener(listener);
        }

        /**
         * Only true has an effect, which hides the pending label. False changes no view.
         */
        void showProfileChooser(boolean show) {
            if (show) {
                pendingLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Either part missing clears the name. Otherwise both parts are joined with one space in
         * English locale formatting. Example: "A" and "B" give "A B".
         */
        void setFullName(String firstName, String lastName) {
            if (null == firstName || null == lastName) {
                fullName.setText(null);
            } else {
                fullName.setText(String.format(Locale.ENGLISH, "%s %s", firstName, lastName));
            }
        }

        void showProfilePhoto(boolean show) {
            if (show) {
                profilePictureContainer.setVisibility(View.VISIBLE);
            } else {
                profilePictureContainer.setVisibility(View.GONE);
            }
        }

        void showDocument(boolean show) {
            if (show) {
                documentContainer.setVisibility(View.VISIBLE);
            } else {
                documentContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Switches the document icon between its checked and plain drawables.
         */
        void setHaveCertificate(boolean accepted) {
            if (accepted) {
                pickDocument.setImageResource(R.drawable.proving_document_light_blue_checked);
            } else {
                pickDocument.setImageResource(R.drawable.proving_document_light_blue);
            }
        }

        /**
         * Only true changes views: it shows the pending label and sets the delete label on the
         * button. False leaves both as they are.
         */
        void setPending(boolean profileV2Pending) {
            if (profileV2Pending) {
                pendingLabel.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.my_profile_action_delete_profile);
            }
        }

        /**
         * False hides the pending label. True calls showProfileChooser(false), which changes no
         * view.
         */
        public void showPending(boolean show) {
            if (show) {
                showProfileChooser(false);
            } else {
                pendingLabel.setVisibility(View.GONE);
            }
        }

    }
}
