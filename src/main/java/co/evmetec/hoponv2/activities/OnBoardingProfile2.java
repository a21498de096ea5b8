/*
 * Lets a new passenger set a profile photo during onboarding and then submits the profile. A tap
 * on the picture view asks for storage and camera permission, opens an image picker, shows the
 * chosen image as an oval preview and keeps it in profileParameterUpload. A tap on done checks
 * that a photo is present, then runs ProfileSaveSequence: upload the image, put the profile with
 * the photo URL plus the parameters passed in the intent, optionally fetch and cache the
 * passenger, and restart at Splash. The steps share one queue and profileParameterUpload, and each
 * step starts the next only from its own success callback.
 */
package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.profile.ProfileParameterUpload;
import co.evmetec.hoponv2.profile.ProfileUrls;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ProfileParameterV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnBoardingProfile2 extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate: the system profile whose parameters include the photo
     * field, and a Bundle of string values sent with the profile put.
     */
    public final static String EXTRA_SYSTEM_PROFILE = "systemProfiles";
    public final static String EXTRA_BUNDLE_PROFILE_PARAMETER = "bundleProfileParameters";
    /**
     * Request codes that tell the picker result and the permission result apart from any others
     * this activity receives.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 178;
    private final static String TAG = "OnBoardingProfile2";
    private final static String PARCEL_KEY_PHOTO_IMAGE_PICKER = "parcelKeyPhotoImagePicker";
    private final static int REQUEST_CODE_READ_STOREAGE = 324;
    private static final String DIALOG_ERROR = "dialogError";

    /**
     * View references, looked up once after setContentView.
     */
    private DataHolder holder;
    private Bundle profileParameters;
    private ProfileV2 systemProfile;

    private ProfileUrls profileUrls;
    /**
     * Created anew on each picture request and saved in onSaveInstanceState, so onActivityResult
     * still has it if the activity was recreated while the picker was open.
     */
    private ImagePicker photoImagePicker;

    //used after picture is taken
    private ProfileParameterUpload profileParameterUpload;
    /**
     * Runs the picture request only after READ_EXTERNAL_STORAGE and CAMERA are granted.
     */
    private PermissionAskNRun permissionAskNRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be read before getPassengerPhotoProfileParameter below, which iterates
        // systemProfile.profileParameters.
        profileParameters = getIntent().getBundleExtra(EXTRA_BUNDLE_PROFILE_PARAMETER);
        systemProfile = getIntent().getParcelableExtra(EXTRA_SYSTEM_PROFILE);

        if (savedInstanceState != null) {
            photoImagePicker = savedInstanceState.getParcelable(PARCEL_KEY_PHOTO_IMAGE_PICKER);
        }

        // The value starts as null, so canSaveProfile fails until a file is picked; the value is
        // filled only when an upload succeeds.
        profileParameterUpload = new ProfileParameterUpload(getPassengerPhotoProfileParameter(), null);
        profileUrls = new ProfileUrls(getBaseContext());

        // The layout has to be set before DataHolder is built, because DataHolder looks up its
        // views with findViewById.
        setContentView(R.layout.activity_on_boarding_profile2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        holder = new DataHolder(this);
        try {
            permissionAskNRun = new PermissionAskNRun.Builder()
                    .setRequestCode(REQUEST_CODE_READ_STOREAGE)
                    .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                    .setActivity(this).build();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the picker across recreation; onCreate restores it from savedInstanceState.
        outState.putParcelable(PARCEL_KEY_PHOTO_IMAGE_PICKER, photoImagePicker);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the helper built with REQUEST_CODE_READ_STOREAGE can act on the
        // user's answer to its permission request.
        permissionAskNRun.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Other request codes are passed to super only and otherwise ignored.
        if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
            photoImagePicker.processActivityResult(getBaseContext(), responseCode, data, new ImagePicker.OnImageReadyListener() {
                @Override
                public void onFileReady(final File file, String path, String type) {
                    // Records the file before drawing the preview, so a later save finds a
                    // FileUpload and uploads it.
                    profileParameterUpload.setFileUpload(new FileUpload(file, path, type));
                    final Transformation transformation = new RoundedTransformationBuilder()
                            .scaleType(ImageView.ScaleType.CENTER_INSIDE)
                            .oval(true)
                            .build();

                    // Draws the picked file as a square of profile_photo_size, centre-cropped and
                    // then cut to an oval, into the profile image view.
                    Picasso.with(getBaseContext())
                            .load(profileParameterUpload.getFileUpload().file)
                            .resizeDimen(R.dimen.profile_photo_size, R.dimen.profile_photo_size)
                            .centerCrop()
                            .transform(transformation)
                            .into(holder.profile);
                }
            });
        }
    }

    /**
     * Returns the first parameter whose data type is "img_url", or null if the system profile has
     * none; that parameter names the field the photo URL is sent under.
     */
    private ProfileParameterV2 getPassengerPhotoProfileParameter() {
        for (ProfileParameterV2 profileParameter : systemProfile.profileParameters) {
            if (profileParameter.profileParameterType.dataType.equals("img_url")) {
                return profileParameter;
            }
        }
        return null;
    }

    private void startActivityForPicture() {
        // The runnable runs once the permissions are held; a new picker and intent are made on
        // each run.
        permissionAskNRun.askNRun(new Runnable() {
            @Override
            public void run() {
                try {
                    photoImagePicker = new ImagePicker(getBaseContext(), getString(R.string.action_select_or_take_picture_vehicle), "profilePhoto");
                    final Intent intent = photoImagePicker.createImageRequestIntent(getBaseContext(), true);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.action_done:
                this.saveChanges();
                break;
            case R.id.takePicture:
                startActivityForPicture();
                break;
        }
    }

    private void saveChanges() {
        // A null message means the profile may be saved; otherwise the message is shown in an
        // error dialog.
        final String message = canSaveProfile();
        if (message == null) {
            // A new sequence is built on each save, so after a failed step the next tap on done
            // starts again from the upload.
            new ProfileSaveSequence(systemProfile.isAutoApprove).execute();
        } else {
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.my_profile_dialog_title_failed_requesting_profile)
                    .setMessage(getString(R.string.my_profile_dialog_message_paramter_is_required_format, message))
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_ERROR);
        }
    }

    /**
     * Returns null when a photo is ready (a picked file or an already set value), else the "photo
     * is required" text.
     */
    public String canSaveProfile() {
        String message = null;
        if (profileParameterUpload.getFileUpload() == null && profileParameterUpload.value == null) {
            message = getString(R.string.my_profile_dialog_message_photo_is_required);
        }
        return message;
    }

    /**
     * Chains asynchronous steps through a queue: execute runs the first step, and each step's
     * success callback polls and runs the next. A failing step hides the indicator and stops
     * polling, so the remaining steps are dropped with this instance.
     */
    class ProfileSaveSequence {
        Queue<Runnable> steps;

        /**
         * Order is upload, put profile, optional passenger fetch, then finish; the put needs the
         * URL set by the upload, so the order must not change.
         */
        ProfileSaveSequence(boolean isAutoApprove) {
            steps = new LinkedList<>();
            steps.add(new uploadProfileImages());
            steps.add(new sendProfileRequest());

            // The passenger fetch runs only for auto-approved profiles.
            if (isAutoApprove) {
                steps.add(new PassengerRequest());
            }

            steps.add(new Runnable() {
                @Override
                public void run() {
                    holder.loadingIndicator.smoothToHide();
                    // The photo is uploaded and sent, so its local copy is no longer needed. A
                    // failed put keeps it for the next save, which uploads it again.
                    profileParameterUpload.getFileUpload().file.delete();
                    // NEW_TASK together with CLEAR_TASK makes Splash the root of a new task,
                    // clearing this onboarding screen and anything under it from the back stack.
                    Intent intent = new Intent(getBaseContext(), Splash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                }
            });
        }

        /**
         * Shows the indicator and starts only the first step; the steps after it are run from
         * callbacks.
         */
        void execute() {
            holder.loadingIndicator.smoothToShow();
            final Runnable runnable = steps.poll();
            if (runnable != null) {
                runnable.run();
            }
        }

        class uploadProfileImages implements Runnable {
            @Override
            public void run() {
                final FileUploader.FileUploaderListener fileUploaderListener = new FileUploader.FileUploaderListener() {
                    @Override
                    public void onUploadFinish(FileUpload fileUpload, boolean success) {
                        // On success the photo value becomes pictureBaseUrl, a slash and the file
                        // name, e.g. base "B" and name "p.jpg" give "B/p.jpg", and the put step
                        // runs next.
                        if (success) {
                            profileParameterUpload.value = profileUrls.pictureBaseUrl + "/"
                                    + profileParameterUpload.getFileUpload().getName();
                            final Runnable run = steps.poll();
                            if (run != null) {
                                run.run();
                            }
                        } else {
                            // On failure the preview goes back to the default picture, the value
                            // is cleared and a dialog is shown; no further step runs.
                            holder.loadingIndicator.smoothToHide();
                            if (holder != null) {
                                holder.profile.setImageResource(R.drawable.profile_pic);
                            }

                            HOCrashManager.getInstance().logException(new RuntimeException("fileExists" + fileUpload.file.exists()));
                            fileUpload.file.deleteOnExit();
                            profileParameterUpload.value = null;
                            new HODialogV2.Builder(OnBoardingProfile2.this, R.style.HoDialogV2)
                                    .setTitle(R.string.my_profile_dialog_title_failed_requesting_profile)
                                    .setMessage(R.string.my_profile_dialog_message_photo_upload_failed)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), DIALOG_ERROR);
                        }
                    }
                };

                FileUploader fileUploader = new FileUploader(getBaseContext());
                // Uploads the picked file to the profile images bucket and reports back through
                // the listener above.
                fileUploader.upload(profileUrls.bucketProfileImages, profileParameterUpload.getFileUpload(), fileUploaderListener);
            }
        }

        class sendProfileRequest implements Runnable {
            @Override
            public void run() {
                // Copies each string from the intent bundle, then adds the photo field; since the
                // photo field is put last, it overrides a bundle entry with the same key.
                final HashMap<String, String> profileMap = new HashMap<>();
                for (String key : profileParameters.keySet()) {
                    profileMap.put(key, profileParameters.getString(key));
                }

                profileMap.put(profileParameterUpload.profileParameter.fieldName, profileParameterUpload.value);


                try {
                    // Puts the map to the system profile's id; a successful response moves on to
                    // the next queued step.
                    RestClientV2.getClient(getBaseContext()).api.putProfile(profileMap, systemProfile.id).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                final Runnable run = steps.poll();
                                if (run != null) {
                                    run.run();
                                }
                            } else if (response.code() == 401) {
                                OnBoardingProfile2.this.setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                                OnBoardingProfile2.this.finish();
                            } else {
                                holder.loadingIndicator.smoothToHide();
                                GlobalActions.handleOtherResponseErrors(OnBoardingProfile2.this, response.errorBody(), DIALOG_ERROR);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            holder.loadingIndicator.smoothToHide();
                            new HODialogV2.Builder(OnBoardingProfile2.this, R.style.HoDialogV2)
                                    .setTitle(R.string.my_profile_profile_request_fail)
                                    .setMessage(R.string.dialog_message_communication_error)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), DIALOG_ERROR);
                            Log.v(TAG, "onFailure", t);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                    holder.loadingIndicator.smoothToHide();
                    new HODialogV2.Builder(OnBoardingProfile2.this, R.style.HoDialogV2)
                            .setTitle(R.string.my_profile_profile_request_fail)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            }
        }

        class PassengerRequest implements Runnable {
            @Override
            public void run() {
                try {

                    // Fetches the current passenger so it is cached before the app restarts at
                    // Splash.
                    RestClientV2.getClient(getBaseContext()).api.me().enqueue(new Callback<PassengerResponseBodyV2>() {
                        @Override
                        public void onResponse(Call<PassengerResponseBodyV2> call, Response<PassengerResponseBodyV2> response) {
                            if (response.isSuccessful()) {
                                final PassengerV2 passenger = response.body().getData();
                                if (passenger != null) {
                                    final String KEY_SPECIFIC_PASSENGER = "keyPassenger";
                                    try {
                                        // The passenger is cached only when checkData passes; a
                                        // failed check is logged and shown in a dialog only when
                                        // verbose mode is on.
                                        passenger.checkData();

                                        // The cache entry expires seven days from now, e.g. on the
                                        // 28th of a 30-day month it expires on the 5th of the next
                                        // month.
                                        Calendar end = Calendar.getInstance();
                                        end.add(Calendar.DAY_OF_MONTH, 7);
                                        HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson())
                                                .syncPutInCache(KEY_SPECIFIC_PASSENGER, end.getTime(), passenger);
                                    } catch (DataCheckException e) {
                                        HOCrashManager.getInstance().logException(e);
                                        if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
                                            new HODialogV2.Builder(OnBoardingProfile2.this, R.style.HoDialogV2)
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

                                // Runs whether or not caching worked and also when the body held
                                // no passenger, so a cache problem never blocks onboarding.
                                final Runnable run = steps.poll();
                                if (run != null) {
                                    run.run();
                                }
                            } else if (response.code() == 401) {
                                OnBoardingProfile2.this.setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                                OnBoardingProfile2.this.finish();
                            } else {
                                holder.loadingIndicator.smoothToHide();
                                GlobalActions.handleOtherResponseErrors(OnBoardingProfile2.this, response.errorBody(), DIALOG_ERROR);
                            }
                        }

                        @Override
                        public void onFailure(Call<PassengerResponseBodyV2> call, Throwable t) {
                            // A network failure only hides the indicator; no dialog is shown and
                            // the chain stops here.
                            holder.loadingIndicator.smoothToHide();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                    holder.loadingIndicator.smoothToHide();
                }
            }
        }
    }

    /**
     * Looks up the views this screen uses and wires the picture and done buttons to the activity
     * when it is a click listener, which this activity is.
     */
    static class DataHolder {
        final ImageView profile;
        final View takePicture;
        final View actionDone;
        final AVLoadingIndicatorView loadingIndicator;

        public DataHolder(Activity activity) {
            profile = (ImageView) activity.findViewById(R.id.profilePicture);
            takePicture = activity.findViewById(R.id.takePicture);
            actionDone = activity.findViewById(R.id.action_done);

            if (activity instanceof View.OnClickListener) {
                View.OnClickListener onClickListener = (View.OnClickListener) activity;
                takePicture.setOnClickListener(onClickListener);
                actionDone.setOnClickListener(onClickListener);
            }

            loadingIndicator = (AVLoadingIndicatorView) activity.findViewById(R.id.codeValidationLoadingIndicator);
            // The indicator starts hidden and is shown only while a save sequence runs.
            loadingIndicator.hide();
        }
    }
}
