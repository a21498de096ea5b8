package co.evmetec.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Asks the user for an image (or, for documents, a PDF) from the gallery or the camera, copies the
 * result into a file in the app's cache and hands that file back. It is Parcelable so that an
 * activity recreated while the picker was open can still process the result.
 */
public class ImagePicker implements Parcelable {
    private static final String TAG = "ImagePicker";
    /**
     * Sub folder of the cache directory; res/xml/infra_image_picker_paths.xml shares it with the
     * camera app through the FileProvider declared in the manifest.
     */
    private static final String DIR = "image_picker";
    private static final String AUTHORITY_SUFFIX = ".imagepicker";
    private static final String MIME_JPEG = "image/jpeg";

    private final String title;
    private final String tag;
    private final String cameraFilePath;

    /**
     * title heads the chooser; tag names this picker's files, so pickers with different tags do
     * not overwrite each other. Throws if the cache folder cannot be made.
     */
    public ImagePicker(Context context, String title, String tag) throws IOException {
        this.title = title;
        this.tag = tag;
        this.cameraFilePath = new File(getDir(context), tag + "_camera.jpg").getAbsolutePath();
    }

    protected ImagePicker(Parcel in) {
        title = in.readString();
        tag = in.readString();
        cameraFilePath = in.readString();
    }

    public static final Creator<ImagePicker> CREATOR = new Creator<ImagePicker>() {
        @Override
        public ImagePicker createFromParcel(Parcel in) {
            return new ImagePicker(in);
        }

        @Override
        public ImagePicker[] newArray(int size) {
            return new ImagePicker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(tag);
        dest.writeString(cameraFilePath);
    }

    /**
     * Gallery and camera. imagesOnly false also offers PDF files from the gallery.
     */
    public Intent createImageRequestIntent(Context context, boolean imagesOnly) {
        return createImageRequestIntent(context, imagesOnly, true, true);
    }

    /**
     * An intent for startActivityForResult: a chooser of the gallery with the camera beside it, or
     * only one of them. With neither, the gallery is offered.
     */
    public Intent createImageRequestIntent(Context context, boolean imagesOnly, boolean gallery, boolean camera) {
        Intent cameraIntent = camera ? createCameraIntent(context) : null;
        if (!gallery && cameraIntent != null) {
            return cameraIntent;
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (imagesOnly) {
            galleryIntent.setType("image/*");
        } else {
            galleryIntent.setType("*/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        }

        Intent chooser = Intent.createChooser(galleryIntent, title);
        if (cameraIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        return chooser;
    }

    /**
     * The camera writes the full picture into this picker's camera file. If the file cannot be
     * shared, the camera returns only a small bitmap in the result, which is saved instead.
     */
    private Intent createCameraIntent(Context context) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cameraFile = new File(cameraFilePath);
        // A picture from an earlier request must not be taken for this one.
        cameraFile.delete();
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, cameraFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cameraIntent.setClipData(ClipData.newRawUri(null, uri));
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "camera file not shareable, using the camera thumbnail", e);
        }
        return cameraIntent;
    }

    /**
     * Handles the result of the intent from createImageRequestIntent. On RESULT_OK the picked
     * content, or the camera picture, is copied to the cache as "md5.ext" and the listener gets
     * the file, its md5 sum and its MIME type. Cancelling, or a result with nothing in it, calls
     * nothing; a failed copy is logged and calls nothing.
     */
    public void processActivityResult(Context context, int resultCode, Intent data, OnImageReadyListener listener) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            File dir = getDir(context);
            File tmp = new File(dir, tag + ".tmp");
            String mimeType;
            Uri source = data != null ? data.getData() : null;
            File cameraFile = new File(cameraFilePath);

            if (source != null) {
                mimeType = getMimeType(context, source);
                InputStream in = context.getContentResolver().openInputStream(source);
                if (in == null) {
                    throw new IOException("cannot open " + source);
                }
                copy(in, new FileOutputStream(tmp));
            } else if (cameraFile.length() > 0) {
                mimeType = MIME_JPEG;
                copy(new FileInputStream(cameraFile), new FileOutputStream(tmp));
                cameraFile.delete();
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                mimeType = MIME_JPEG;
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                OutputStream out = new FileOutputStream(tmp);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } else {
                Log.w(TAG, "result holds no image");
                return;
            }

            String md5 = md5(tmp);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            File file = new File(dir, extension != null ? md5 + "." + extension : md5);
            if (!file.exists() && !tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
            tmp.delete();
            listener.onFileReady(file, md5, mimeType);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "processActivityResult", e);
            HOCrashManager.getInstance().logException(e);
        }
    }

    private static File getDir(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * The resolver's type, else one guessed from the file extension, else JPEG.
     */
    private static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return mimeType != null ? mimeType : MIME_JPEG;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public interface OnImageReadyListener {
        /**
         * file is the copy in the cache, md5 its md5 sum in hex and mimeType e.g. "image/jpeg".
         */
        void onFileReady(File file, String md5, String mimeType);
    }
}
