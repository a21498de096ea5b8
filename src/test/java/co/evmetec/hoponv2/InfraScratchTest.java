package co.evmetec.hoponv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import co.evmetec.bluestatus.BlueBootReceiver;
import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOFormatter;
import co.evmetec.common.ImagePicker;
import co.evmetec.common.PermissionAskNRun;
import co.evmetec.hoponui.HOAudio;
import co.evmetec.hoponui.Utils;
import co.evmetec.hoponv2.loaders.RideLoader;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfraScratchTest {
    @Test
    public void all() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PRICE " + HOFormatter.priceFormat(590, "ILS") + " | " + HOFormatter.priceFormat(0L, "EUR"));
        System.out.println("IMPLODE [" + Utils.implode(" ", "", new String[]{"a", null, "b"}) + "] [" + Utils.implode(" ", "", "msg") + "]");

        ImagePicker picker = new ImagePicker(app, "Pick", "profilePhoto");
        Intent chooser = picker.createImageRequestIntent(app, true);
        Intent[] initial = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        System.out.println("CHOOSER " + chooser + " initial=" + initial[0] + " out=" + initial[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Parcel p = Parcel.obtain();
        p.writeParcelable(picker, 0);
        p.setDataPosition(0);
        ImagePicker back = p.readParcelable(ImagePicker.class.getClassLoader());
        File src = new File(app.getFilesDir(), "pic.png");
        try (FileOutputStream o = new FileOutputStream(src)) { o.write("hello".getBytes()); }
        AtomicReference<String> got = new AtomicReference<>();
        back.processActivityResult(app, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)), (file, md5, mime) -> got.set(file + " " + md5 + " " + mime + " " + file.length()));
        System.out.println("PICKED " + got.get());

        // camera path: write into the camera file
        File cam = new File(new File(app.getCacheDir(), "image_picker"), "profilePhoto_camera.jpg");
        try (FileOutputStream o = new FileOutputStream(cam)) { o.write("camera".getBytes()); }
        got.set(null);
        back.processActivityResult(app, Activity.RESULT_OK, null, (file, md5, mime) -> got.set(file + " " + md5 + " " + mime));
        System.out.println("CAMERA " + got.get() + " camExists=" + cam.exists());

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionAskNRun ask = new PermissionAskNRun.Builder().setActivity(act).setRequestCode(7)
                .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}).build();
        AtomicInteger runs = new AtomicInteger();
        ask.askNRun(runs::incrementAndGet);
        System.out.println("PERM before=" + runs.get() + " requested=" + shadowOf(act).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ask.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        System.out.println("PERM after=" + runs.get());
        ask.askNRun(runs::incrementAndGet);
        System.out.println("PERM direct=" + runs.get());

        new BlueBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("ALARMS " + shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        ValidationResponseBodyV2 body = RestClientV2.createGson().fromJson("{\"data\":[]}", ValidationResponseBodyV2.class);
        HOCacheManager.getInstance(app, RestClientV2.createGson()).syncPutInCache("validationSaveKey", Calendar.getInstance().getTime(), body);
        RideLoader.RideLoaderResponse r = new RideLoader(app).loadInBackground();
        System.out.println("RIDELOADER " + r.validationResponseBody + " data=" + (r.validationResponseBody == null ? null : r.validationResponseBody.getData()));

        int id = app.getResources().getIdentifier("sound_confirm", "raw", app.getPackageName());
        try {
            System.out.println("AUDIO " + HOAudio.playAudioRawRes(app.getResources(), id));
        } catch (Exception e) {
            System.out.println("AUDIO threw " + e); e.printStackTrace(System.out);
        }
        try {
            HOAudio.playAudioRawRes(app.getResources(), 0);
        } catch (Exception e) {
            System.out.println("AUDIO0 threw " + e);
        }
    }
}
