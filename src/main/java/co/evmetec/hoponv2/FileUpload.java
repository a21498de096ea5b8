/*
 * Parcelable description of a local file to upload: the File, its md5sum and an optional content
 * type. getName builds the remote object name from these as the checksum plus an extension.
 */
package co.evmetec.hoponv2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class FileUpload implements Parcelable {
    public final File file;
    public final String md5sum;
    final String contentType;

    public FileUpload(File file, String md5sum, String contentType) {
        this.file = file;
        this.md5sum = md5sum;
        this.contentType = contentType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The File goes through writeSerializable, and the Parcel constructor must read the three
        // values back in this same order.
        dest.writeSerializable(this.file);
        dest.writeString(this.md5sum);
        dest.writeString(this.contentType);
    }

    protected FileUpload(Parcel in) {
        this.file = (File) in.readSerializable();
        this.md5sum = in.readString();
        this.contentType = in.readString();
    }

    public String getName() {
        // Without a content type the bare checksum is the name; with "image/png" the name becomes
        // md5sum + ".png".
        if(contentType == null) {
            return md5sum;
        } else {
            return md5sum + "." + getExtension();
        }
    }

    /**
     * Matches by substring in this order and maps both "jpg" and "jpeg" to "jpeg". contentType
     * must not be null, which getName checks before calling.
     */
    public String getExtension() {
        if (contentType.contains("pdf")) {
            return "pdf";
        } else if (contentType.contains("jpg")) {
            return "jpeg";
        } else if (contentType.contains("jpeg")) {
            return "jpeg";
        } else if (contentType.contains("png")) {
            return "png";
        } else {
            return null;
        }
    }

    public static final Parcelable.Creator<FileUpload> CREATOR = new Parcelable.Creator<FileUpload>() {
        @Override
        public FileUpload createFromParcel(Parcel source) {
            return new FileUpload(source);
        }

        @Override
        public FileUpload[] newArray(int size) {
            return new FileUpload[size];
        }
    };
}
