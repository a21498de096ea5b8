/*
 * Screen for finding a vehicle by licence plate, adding a new one with a photo and type, linking a
 * found one, or deleting a given one. On first start it loads the car profile types, preselects
 * profile id 4, and then shows the car from the "car" intent extra in delete mode, or starts in
 * search mode when there is none. A plate search either loads the found car into associate mode or
 * switches to create mode. In create mode the chosen photo is uploaded first, and only after that
 * is the car posted with a photo URL built from the bucket and the file name. The editMode field
 * decides what the single submit button does, and VHolder.setEditMode changes the views to match.
 * Server replies end the activity with RESULT_OK on success, or with the deauthentication result
 * on HTTP 401.
 */
package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.common.ImagePicker;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.FileUpload;
import co.evmetec.hoponv2.FileUploader;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.VehiclePermissions;
import co.evmetec.hoponv2.adapters.CarTypeRecyclerAdapter;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.AddCarRequestBodyV2;
import co.evmetec.network2.v2.responses.CarResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click, keyboard-action, dialog and car-type listener, so every callback
 * comes back into the methods below.
 */
public class Vehicle extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, HODialogV2.HoDialogListener, CarTypeRecyclerAdapter.CarTypeListener {

    private static final String DIALOG_CONFIRM_VEHICLE_DELETE_TAG = "hoDialogConfirmDelete";
    private static final String DIALOG_SELECT_VEHICLE_TYPE_TAG = "selectVehicleType";
    /**
     * DIALOG_ERROR and DIALOG_ERROR_TAG hold the same text, so error dialogs shown under either
     * name share one fragment tag.
     */
    private static final String DIALOG_ERROR = "hoDialogError";
    private static final String DIALOG_ERROR_TAG = "hoDialogError";
    private static final String TAG = "Vehicle";
    /**
     * Bundle keys under which onSaveInstanceState stores the picker, the profile list and the
     * chosen profile id, and from which onCreate reads them back.
     */
    private static final String PARCELABLE_IMAGE_PICKER = "parcelImagePicker";
    private static final String PARCELABLE_PROFILE_TYPES = "parcelProfileTypes";
    private static final String LONG_CAR_PROFILE_ID = "IntCarProfileId";

    /**
     * Request code given to startActivityForResult for the picker intent; onActivityResult handles
     * only results that carry this code.
     */
    private static final int REQUEST_CODE_SELECT_PICTURE = 0x30E;
    /**
     * Request code handed to VehiclePermissions, whose answer comes back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_READ_STOREAGE = 0x144;
    /**
     * Profile id that onDataReady preselects when it is in the fetched list.
     */
    private static final int DEFAULT_CAR_PROFILE_ID = 4;
    private static final String PERMISSION_READ_EXTERNAL = "android.permission.READ_EXTERNAL_STORAGE";

    private VehiclePermissions vehiclePermissions;
    private ImagePicker imagePicker;
    /**
     * Storage host for vehicle photos; onCreate appends the vehicle bucket to it to form
     * pictureBaseUrl.
     */
    private static final String AMAZONE_BASE_URL = "https://s3-eu-west-1.amazonaws.com";
    private CarTypeRecyclerAdapter carTypeRecyclerAdapter;
    private ArrayList<ProfileV2> mProfileTypes;
    /**
     * Sent as profile_id in addCar. It is set by the default profile, by the user's choice in the
     * type dialog, or from the saved bundle; until one of these runs it holds 0.
     */
    private long carProfileID;
    /**
     * Photo chosen for the new car. createVehicle does nothing while this is null, and it is
     * cleared each time the picker is started.
     */
    private FileUpload photoUpload;
    private FileUploader fileUploader;
    /**
     * Car from the intent extra, or one found by a plate search; its id is used by deleteVehicle
     * and associate.
     */
    private CarV2 carV2;
    private VHolder holder;
    private Handler handler;
    /**
     * Last add-car result handler posted to the handler; kept so that onSaveInstanceState can
     * remove it if it has not run yet.
     */
    private Runnable carAddRunnable;
    private String pictureBaseUrl;
    /**
     * The screen starts in search mode; the four constants below select the submit action and the
     * view layout.
     */
    private int editMode = EDIT_MODE_SEARCH;
    private static final int EDIT_MODE_SEARCH = 0;
    private static final int EDIT_MODE_CREATE = 1;
    private static final int EDIT_MODE_DELETE = 2;
    private static final int EDIT_MODE_ASSOCIATE = 3;
    private String DIALOG_IMAGE_PICKER_UNAVAILABLE_TAG = "imagePickerUnavailable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it posts to the looper of the thread onCreate runs on.
        handler  = new Handler();
        // Example: with a bucket named "b", addCar later builds pictureBaseUrl + "/" + file name,
        // giving host/b/name.jpg.
        pictureBaseUrl = AMAZONE_BASE_URL + "/" + AppLaunchBase.getInstance(getBaseContext()).getVehicleBucket();
        setContentView(R.layout.activity_vehicle);

        // May be null when the screen is opened to add a car; onDataReady then chooses search mode
        // instead of loadCar.
        carV2 = getIntent().getParcelableExtra("car");

        // VHolder looks views up by id, so it must be built after setContentView.
        holder = new VHolder(this);
        holder.licensePlate.setOnEditorActionListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        holder.vehicleImage.setOnClickListener(this);
        // The builder can throw InstantiationException; that is only printed, and
        // vehiclePermissions then stays null.
        try {

            vehiclePermissions = new VehiclePermissions.Builder()
                    .setRequestCode(REQUEST_CODE_READ_STOREAGE)
                    .setPermissions(new String[]{
                            android.Manifest.permission.CAMERA,
                            PERMISSION_READ_EXTERNAL})
                    .setActivity(this).build();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        holder.vehicleAddVehicle.setOnClickListener(this);
        fileUploader = new FileUploader(this.getApplicationContext());

        carTypeRecyclerAdapter = new CarTypeRecyclerAdapter(this);
        // With no key listener and no focus, the type field cannot be typed in and works only as a
        // button that opens the type dialog.
        holder.carType.setKeyListener(null);
        holder.carType.setOnClickListener(this);
        holder.carType.setFocusable(false);
        holder.search.setOnClickListener(this);
        // A fresh start fetches profiles and makes a new picker. A restored start reuses the saved
        // ones and does not call the server again.
        if ( savedInstanceState == null ) {
            loadProfileTypes();
            try  {
                // If the picker cannot be built, imagePicker stays null and
                // startIntentForVehicleImage shows the "picker unavailable" dialog instead.
                imagePicker = new ImagePicker(
                        getBaseContext(),
                        getString(R.string.action_select_or_take_picture_vehicle),
                        "vehicleImage");
            }
            catch (IOException excpt) {
                HOCrashManager.getInstance().logException(excpt);
                Log.w(TAG, "fail: new ImagePicker", excpt);
            }
        } else {
            imagePicker = savedInstanceState.getParcelable(PARCELABLE_IMAGE_PICKER);
            mProfileTypes = savedInstanceState.getParcelableArrayList(PARCELABLE_PROFILE_TYPES);
            carProfileID = savedInstanceState.getLong(LONG_CAR_PROFILE_ID);
            // After recreation the screen is always put into create mode, whatever mode it was in
            // before.
            setEditMode(EDIT_MODE_CREATE);
            carTypeRecyclerAdapter.setCarTypes(mProfileTypes);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Drops an add-car result that has not run yet, so no finish or dialog is started once
        // state has been saved.
        if ( carAddRunnable != null ) {
            handler.removeCallbacks(carAddRunnable);
        }
        outState.putParcelable(PARCELABLE_IMAGE_PICKER, imagePicker);
        outState.putParcelableArrayList(PARCELABLE_PROFILE_TYPES, mProfileTypes);
        outState.putLong(LONG_CAR_PROFILE_ID, carProfileID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the editMode field and the visible views in step; mode changes should go through here
     * rather than set the field alone.
     */
    private void setEditMode(int mode ) {
        this.editMode = mode;
        holder.setEditMode(mode);
    }

    /**
     * Needs carV2 with a license plate set. It shows the car's plate in upper case, its photo and
     * its profile name, and puts the screen in delete mode; callers that want another mode set it
     * afterwards.
     */
    private void loadCar() {
        setEditMode(EDIT_MODE_DELETE);
        holder.licensePlate.setText(carV2.licensePlate.toUpperCase());
        Picasso.with(this).load(carV2.photoURL).into(holder.vehicleImage);
        holder.takePictureHint.setVisibility(View.GONE);

        if ( carV2.getProfileName() != null ) {
            holder.carType.setText(carV2.getProfileName());
        }
    }

    /**
     * Asks the server for profiles of kind "Car". On success onDataReady runs; on 401 the screen
     * ends with the deauthentication result; other error codes go to GlobalActions. A network
     * failure does nothing, so the screen stays as the layout first shows it.
     */
    private void loadProfileTypes() {

        try {
            RestClientV2.getClient(getBaseContext()).api.profiles("Car").enqueue(new Callback<ProfilesResponseBodyV2>() {
                @Override
                public void onResponse(Call<ProfilesResponseBodyV2> call, Response<ProfilesResponseBodyV2> response) {
                    if ( response.isSuccessful() ) {
                        // The response body must be non-null here; the list is then kept for
                        // saving and for the type dialog adapter.
                        mProfileTypes = response.body().getData();
                        onDataReady();
                    }
                    else if ( response.code() == 401 ) {
                        setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                        finish();
                    }
                    else {
                        GlobalActions.handleOtherResponseErrors(Vehicle.this, response.errorBody(), DIALOG_ERROR_TAG);
                    }
                }

                @Override
                public void onFailure(Call<ProfilesResponseBodyV2> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * Every profile is checked, so if several have id 4 the last one wins; if none does,
     * carProfileID keeps its earlier value, which is 0 on a fresh start.
     */
    private void onDataReady() {
        for (ProfileV2 type : mProfileTypes) {
            if ( type.id == DEFAULT_CAR_PROFILE_ID ) {
                setCarProfile(type);
            }
        }
        // The adapter gets the list before the mode is set, so the type dialog can show it right
        // away.
        carTypeRecyclerAdapter.setCarTypes(mProfileTypes);

        if ( carV2 == null ) {
            setEditMode(EDIT_MODE_SEARCH);
        } else {
            loadCar();
        }
    }

    private void setCarProfile(ProfileV2 type) {
        this.carProfileID = type.id;
        holder.carType.setText(type.name);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // VehiclePermissions matches the request code itself and then runs the callback given to
        // askNRun.
        vehiclePermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == REQUEST_CODE_SELECT_PICTURE ) {
            // The picker turns the returned intent into a file and hands it back through
            // onFileReady; other request codes are ignored.
            imagePicker.processActivityResult(getBaseContext(), resultCode, data, new ImagePicker.OnImageReadyListener() {
                @Override
                public void onFileReady(File file, String fileName, String mimeType) {
                    // Kept for createVehicle; the preview is resized to the vehicle dimensions,
                    // centre-cropped and given rounded corners.
                    photoUpload = new FileUpload(file, fileName, mimeType);
                    Transformation transformation = new RoundedTransformationBuilder()
                            .scaleType(ImageView.ScaleType.CENTER_INSIDE)
                            .cornerRadius(getResources().getDimension(R.dimen.vehicle_vehicle_corner_radius))
                            .build();
                    Picasso.with(getBaseContext())
                            .load(photoUpload.file).resizeDimen(R.dimen.vehicle_vehicle_width, R.dimen.vehicle_vehicle_height).centerCrop()
                            .transform(transformation)
                            .into(holder.vehicleImage);
                    holder.takePictureHint.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for every action. DONE creates, SEARCH searches, and any other
        // action returns false so the framework handles it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            createVehicle();
            return true;
        } else if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
            searchVehicle();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id: the submit button, the photo, the type field and the search
        // button.
        switch (v.getId()) {
            case R.id.vehicleSubmit: {
                submitVehicle();
                break;
            }
            case R.id.vehicleImage: {
                // The type field loses focus before the picker opens.
                holder.carType.clearFocus();
                startIntentForVehicleImage();
                break;
            }
            case R.id.vehicleType: {
                selectVehicleType();
                break;
            }
            case R.id.vehicleSearch: {
                searchVehicle();
            }
        }
    }

    /**
     * In search mode the submit button is hidden, so this method falls through with nothing to do.
     */
    private void submitVehicle() {
        if ( editMode == EDIT_MODE_DELETE ) {
            askDeleteVehicle();
        } else if ( editMode == EDIT_MODE_CREATE ) {
            createVehicle();
        } else if ( editMode == EDIT_MODE_ASSOCIATE ) {
            associate();
        }
    }

    private void associate() {
        try {
            // Calls connectCar with the found car's id. On success loadCar runs just before finish
            // with RESULT_OK; on failure the progress view is hidden and an error dialog is shown.
            RestClientV2.getClient(getBaseContext()).api.connectCar(carV2.id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    holder.progress.setVisibility(View.INVISIBLE);
                    if ( response.isSuccessful() ) {
                        loadCar();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    else if ( response.code() == 401 ) {
                        setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                        finish();
                    }
                    else {
                        GlobalActions.handleOtherResponseErrors(Vehicle.this, response.errorBody(), DIALOG_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    holder.progress.setVisibility(View.INVISIBLE);
                    new HODialogV2.Builder(Vehicle.this, R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_add_vehicle_fail)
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

    private void searchVehicle() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than only hiding it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // The plate is upper-cased before sending, so "ab12" is searched as "AB12".
        String query = holder.licensePlate.getText().toString().toUpperCase();

        // An empty plate returns before the progress view appears and before any request is made.
        if ( query.length() < 1 ) return;
        holder.progress.setVisibility(View.VISIBLE);

        try {
            RestClientV2.getClient(getBaseContext()).api.carByPlate(query).enqueue(new Callback<CarResponseBodyV2>() {
                @Override
                public void onResponse(Call<CarResponseBodyV2> call, Response<CarResponseBodyV2> response) {
                    holder.progress.setVisibility(View.INVISIBLE);
                    // A successful reply without data is treated like a missing car or a non-401
                    // error: the screen moves to create mode. A network failure only hides the
                    // progress view and keeps the current mode.
                    if ( response.isSuccessful() && response.body().getData() != null ) {
                        carV2 = response.body().getData();
                        loadCar();
                        // loadCar sets delete mode, so associate mode must be set after it.
                        setEditMode(EDIT_MODE_ASSOCIATE);
                    } else if ( response.code() == 401 ) {
                        setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                        finish();
                    } else {
                        setEditMode(EDIT_MODE_CREATE);
                    }
                }

                @Override
                public void onFailure(Call<CarResponseBodyV2> call, Throwable t) {
                    holder.progress.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private void createVehicle() {

        // Without a chosen photo a new car cannot be sent, and this returns with no message.
        if ( photoUpload == null ) return;

        holder.progress.setVisibility(View.VISIBLE);
        // The photo goes to the vehicle bucket first. addCar runs only when the upload reports
        // success; a failed upload only hides the progress view.
        this.fileUploader.upload(AppLaunchBase.getInstance(getBaseContext()).getVehicleBucket(), photoUpload, new FileUploader.FileUploaderListener() {
            @Override
            public void onUploadFinish(FileUpload fileUpload, boolean success) {
                holder.progress.setVisibility(View.INVISIBLE);
                if ( success ) {
                    addCar();
                }
            }
        });
    }

    private void addCar() {

        // The body uses the current profile id, the uploaded file's name under pictureBaseUrl, and
        // the plate in upper case.
        AddCarRequestBodyV2 body = new AddCarRequestBodyV2();
        body.car_params.profile_id = carProfileID;
        String photoURL = pictureBaseUrl + "/" + photoUpload.getName();
        body.car_params.photo_url = photoURL;
        body.car_params.license_plate = holder.licensePlate.getText().toString().toUpperCase();
        Log.v(TAG, "url:" +body.car_params.photo_url);

        holder.progress.setVisibility(View.VISIBLE);

        try {
            RestClientV2.getClient(getBaseContext()).api.addCar(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // Each outcome is wrapped in a runnable and posted through the handler, so
                    // onSaveInstanceState can cancel it before it runs.
                    carAddRunnable = () -> {
                        holder.progress.setVisibility(View.GONE);
                        if ( response.isSuccessful() ) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else if ( response.code() == 401 ) {
                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();
                        } else {
                            // A rejected add returns the screen to search mode before the error is
                            // shown.
                            setEditMode(EDIT_MODE_SEARCH);
                            GlobalActions.handleOtherResponseErrors(Vehicle.this, response.errorBody(), DIALOG_ERROR);
                        }
                    };
                    if ( handler != null )
                        handler.post(carAddRunnable);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    carAddRunnable = () -> {
                        holder.progress.setVisibility(View.GONE);
                        setEditMode(EDIT_MODE_SEARCH);
                        new HODialogV2.Builder(Vehicle.this, R.style.HoDialogV2)
                                .setTitle(R.string.dialog_title_add_vehicle_fail)
                                .setMessage(R.string.dialog_message_communication_error)
                                .setPositiveButton(R.string.all_action_dismiss)
                                .show(getSupportFragmentManager(), DIALOG_ERROR);
                    };
                    if ( handler != null )
                        handler.post(carAddRunnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private void askDeleteVehicle() {
        // Only asks; the answer comes to onHODialogButtonClicked under the confirm-delete tag.
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.vehicle_dialog_title_question_delete_vehicle)
                .setMessage(R.string.vehicle_dialog_message_question_delete_vehicle)
                .setPositiveButton(R.string.vehicle_dialog_positive_button_delete_vehicle)
                .setNegativeButton(R.string.vehicle_dialog_negative_button_delete)
                .show(getSupportFragmentManager(), DIALOG_CONFIRM_VEHICLE_DELETE_TAG);
    }

    private void startIntentForVehicleImage() {

        // With no picker, the user gets a dialog and no permission request is made.
        if (imagePicker == null) {
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.vehicle_dialog_title_image_picker_not_usable)
                    .setMessage(R.string.vehicle_dialog_message_image_picker_not_usable)
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_IMAGE_PICKER_UNAVAILABLE_TAG);
            return;
        }
        // askNRun asks for camera and storage access if needed and then calls back with the
        // result.
        vehiclePermissions.askNRun(new VehiclePermissions.VehiclePermissionsResultCallback() {
            @Override
            public void onRidePermissionResult(ArrayList<String> grantedPermissions) {
                // Cleared so that a photo from an earlier pick is not uploaded if this pick is
                // cancelled or fails.
                photoUpload = null;
                if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    /* Both permissions are granted. */
                    Intent intent = imagePicker.createImageRequestIntent(getBaseContext(), true);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
                } else {
                    // Camera alone starts nothing and is only logged; storage alone opens the
                    // picker with the extra flags; with neither, the event is only logged.
                    if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.v(TAG, "startIntentForVehicleImage: just camera permissions we need more");
                    }
                    else if ( ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                        Intent intent = imagePicker.createImageRequestIntent(getBaseContext(), true, true, false);
                        startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
                    }
                    else {
                        Log.v(TAG, "startIntentForVehicleImage: no usable permissions");
                    }
                }
            }
        });
    }

    private void selectVehicleType() {
        // A type dialog already on screen under this tag blocks a second one.
        Fragment selectVehicleType = getSupportFragmentManager().findFragmentByTag(DIALOG_SELECT_VEHICLE_TYPE_TAG);
        if ( selectVehicleType != null ) return;

        // The dialog has no list of its own; it gets the type list from getAdapterForDialog.
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.vehicle_dialog_title_choose_vehicle_type)
                .show(getSupportFragmentManager(), DIALOG_SELECT_VEHICLE_TYPE_TAG);
    }

    @Override
    public void onHODialogButtonClicked(String tag, int button) {
        // Only the delete confirmation is handled, and only button value 1 starts the delete.
        if ( tag.equals(DIALOG_CONFIRM_VEHICLE_DELETE_TAG) ) {
            if ( button == 1 ) {
                deleteVehicle();
            }
        }
    }

    private void deleteVehicle() {
        // With no car loaded there is nothing to delete, and the call does nothing.
        if ( carV2 != null ) {
            holder.progress.setVisibility(View.VISIBLE);

            try {
                RestClientV2.getClient(getBaseContext()).api.deleteCar(carV2.id).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        holder.progress.setVisibility(View.INVISIBLE);
                        if ( response.isSuccessful() ) {
                            // On success a toast confirms the delete before the screen ends with
                            // RESULT_OK.
                            Toast.makeText(getBaseContext(), R.string.vehicle_toast_deleted, Toast.LENGTH_LONG).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else if ( response.code() == 401 ) {
                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();
                        } else {
                            GlobalActions.handleOtherResponseErrors(Vehicle.this, response.errorBody(), DIALOG_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        holder.progress.setVisibility(View.INVISIBLE);
                        new HODialogV2.Builder(Vehicle.this, R.style.HoDialogV2)
                                .setTitle(R.string.vehicle_dialog_title_delete_fail)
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

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment) {
        // Only the type dialog gets the shared adapter, which is also given the dialog fragment;
        // any other dialog gets null.
        if ( dialogFragment.getTag().equals(DIALOG_SELECT_VEHICLE_TYPE_TAG) ) {
            carTypeRecyclerAdapter.setDialogFragment(dialogFragment);
            return carTypeRecyclerAdapter;
        }
        return null;
    }

    @Override
    public void onCarTypeSelected(ProfileV2 type) {
        setCarProfile(type);
    }

    /**
     * Holds the activity's views looked up once, plus the per-mode layout rules.
     */
    static class VHolder {
        final ImageView vehicleImage;
        final EditText licensePlate;
        final Button vehicleAddVehicle;
        final View progress;
        final EditText carType;
        final View carTypeContainer;
        final View takePictureHint;
        final View search;

        public VHolder(Activity activity) {
            vehicleImage = (ImageView) activity.findViewById(R.id.vehicleImage);
            licensePlate = (EditText) activity.findViewById(R.id.licensePlate);
            vehicleAddVehicle = (Button) activity.findViewById(R.id.vehicleSubmit);
            progress = activity.findViewById(R.id.progress);
            carType = (EditText) activity.findViewById(R.id.vehicleType);
            carTypeContainer = activity.findViewById(R.id.typeLayout);
            takePictureHint = activity.findViewById(R.id.vehicle_take_picture_hint);
            search = activity.findViewById(R.id.vehicleSearch);

        }

        /**
         * Each mode sets visibility and enabled state for its views; an unknown mode changes
         * nothing. Delete and associate modes leave takePictureHint as it was, so loadCar hides it
         * itself.
         */
        void setEditMode(int mode) {
            switch ( mode ) {
                case EDIT_MODE_SEARCH : {
                    vehicleAddVehicle.setVisibility(View.GONE);
                    licensePlate.setEnabled(true);
                    search.setVisibility(View.VISIBLE);
                    carTypeContainer.setVisibility(View.GONE);
                    vehicleImage.setVisibility(View.GONE);
                    takePictureHint.setVisibility(View.GONE);
                    carType.setEnabled(false);
                    vehicleImage.setEnabled(false);
                    break;
                }
                case EDIT_MODE_CREATE : {
                    vehicleAddVehicle.setVisibility(View.VISIBLE);
                    vehicleAddVehicle.setText(R.string.action_add_vehicle);
                    vehicleAddVehicle.setBackgroundResource(R.drawable.ho_button_background_v2);
                    // The plate field stays locked in create mode, so the new car uses the plate
                    // that was searched.
                    licensePlate.setEnabled(false);
                    licensePlate.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    vehicleAddVehicle.requestFocus();
                    carType.setEnabled(true);
                    vehicleImage.setEnabled(true);
                    carTypeContainer.setVisibility(View.VISIBLE);
                    vehicleImage.setVisibility(View.VISIBLE);
                    takePictureHint.setVisibility(View.VISIBLE);
                    search.setVisibility(View.GONE);
                    vehicleAddVehicle.setVisibility(View.VISIBLE);
                    break;
                }
                case EDIT_MODE_DELETE : {
                    vehicleAddVehicle.setVisibility(View.VISIBLE);
                    vehicleAddVehicle.setText(R.string.vehicle_action_delete_vehicle);
                    vehicleAddVehicle.setBackgroundResource(R.drawable.ho_button_background_negative_v2);
                    licensePlate.setEnabled(false);
                    carType.setEnabled(false);
                    vehicleImage.setEnabled(false);
                    search.setVisibility(View.GONE);
                    carTypeContainer.setVisibility(View.VISIBLE);
                    vehicleImage.setVisibility(View.VISIBLE);
                    vehicleAddVehicle.setVisibility(View.VISIBLE);
                    break;
                }
                // Looks like create mode, but the photo and type cannot be changed, and submit
                // links the found car instead of creating one.
                case EDIT_MODE_ASSOCIATE : {
                    vehicleAddVehicle.setVisibility(View.VISIBLE);
                    vehicleAddVehicle.setText(R.string.action_add_vehicle);
                    vehicleAddVehicle.setBackgroundResource(R.drawable.ho_button_background_v2);
                    licensePlate.setEnabled(false);
                    carType.setEnabled(false);
                    vehicleImage.setEnabled(false);
                    search.setVisibility(View.GONE);
                    carTypeContainer.setVisibility(View.VISIBLE);
                    vehicleImage.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

}
