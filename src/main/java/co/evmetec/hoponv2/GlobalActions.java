/*
 * Turns failed server responses into HODialogV2 alerts for an activity or a fragment, and collects
 * app properties as label-value pairs. The ResponseBody overloads parse the body with
 * RestClientIV2.getError and show its message and joined errors. If any step throws, they show a
 * generic unknown_server_error dialog instead and record the exception in Crashlytics. The
 * HOErrorResponse overloads show an error that is already parsed.
 */
package co.evmetec.hoponv2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.evmetec.common.HOAppProperties;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponui.Utils;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public class GlobalActions {

	public static void handleOtherResponseErrors(AppCompatActivity activity, ResponseBody errorResponse, String fragmentTag) {
		// The delegated call sits inside the try, so an exception while building or showing the
		// detailed dialog also ends in the generic one.
		try {
			RestClientIV2 restClientIV2 = RestClientIV2.getClient(activity.getBaseContext());
			HOErrorResponse hoErrorResponse = restClientIV2.getError(errorResponse);
			handleOtherResponseErrors(activity, hoErrorResponse, fragmentTag);
		} catch(Exception e) {
			new HODialogV2.Builder(activity, R.style.HoDialogV2)
					.setTitle(R.string.unknown_server_error)
					.setPositiveButton(R.string.all_action_dismiss)
					.show(activity.getSupportFragmentManager(), fragmentTag);

			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public static void handleOtherResponseErrors(AppCompatActivity activity, HOErrorResponse hoErrorResponse, String fragmentTag) {
		// The title is the server message and the body joins hoErrorResponse.errors through
		// Utils.implode. fragmentTag tags the dialog in the activity's support fragment manager.
		new HODialogV2.Builder(activity, R.style.HoDialogV2)
				.setTitle(hoErrorResponse.message)
				.setMessage(Utils.implode(" ", "", hoErrorResponse.errors))
				.setPositiveButton(R.string.all_action_dismiss)
				.show(activity.getSupportFragmentManager(), fragmentTag);
	}

    public static void handleOtherResponseErrors(Fragment fragment, ResponseBody errorResponse, String fragmentTag) {
        try {
            RestClientIV2 restClientIV2 = RestClientIV2.getClient(fragment.getContext());
            HOErrorResponse hoErrorResponse = restClientIV2.getError(errorResponse);

            // Builds the same dialog as the HOErrorResponse overload, but inline; the child
            // fragment manager ties it to this fragment rather than the activity.
            new HODialogV2.Builder(fragment.getContext(), R.style.HoDialogV2)
                    .setTitle(hoErrorResponse.message)
                    .setMessage(Utils.implode(" ", "", hoErrorResponse.errors))
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(fragment.getChildFragmentManager(), fragmentTag);
        } catch(Exception e) {
            new HODialogV2.Builder(fragment.getContext(), R.style.HoDialogV2)
                    .setTitle(R.string.unknown_server_error)
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(fragment.getChildFragmentManager(), fragmentTag);

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void handleOtherResponseErrors(Fragment fragment, HOErrorResponse hoErrorResponse, String fragmentTag) {
        new HODialogV2.Builder(fragment.getContext(), R.style.HoDialogV2)
                .setTitle(hoErrorResponse.message)
                .setMessage(Utils.implode(" ", "", hoErrorResponse.errors))
                .setPositiveButton(R.string.all_action_dismiss)
                .show(fragment.getChildFragmentManager(), fragmentTag);
    }

	/**
	 * Returns label-value pairs in a fixed order: package name, version name, API URL, user
	 * identifier and stored token.
	 */
	public static ArrayList<HOAppProperties> getProperties(Context context) throws Exception {
		ArrayList<HOAppProperties> hoAppPropertiesArrayList = new ArrayList<>();

		hoAppPropertiesArrayList.add(new HOAppProperties("Package Name", context.getPackageName()));
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			hoAppPropertiesArrayList.add(new HOAppProperties("version Name", packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        // Failures from the flavor settings or SecureStorageV2 are not caught here and reach the
        // caller through the declared Exception.
        hoAppPropertiesArrayList.add(new HOAppProperties("API URL", AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl()));

        hoAppPropertiesArrayList.add(new HOAppProperties("User Identifier ", SecureStorageV2.getInstance(context).getUserIdentifier()));
        hoAppPropertiesArrayList.add(new HOAppProperties("Authorization: Token ", SecureStorageV2.getInstance(context).getToken()));

		return hoAppPropertiesArrayList;
	}
}
