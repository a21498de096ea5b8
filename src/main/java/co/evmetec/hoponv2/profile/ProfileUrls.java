/*
 * Derives storage paths and base URLs for profile images and certificates from the users bucket
 * given by AppLaunchBase. Each bucket path is the bucket, a slash and a fixed segment, and each
 * URL puts the fixed storage host and a slash in front of it. All four fields are set once, in the
 * constructor.
 */
package co.evmetec.hoponv2.profile;

import android.content.Context;

import co.evmetec.data.AppLaunchBase;

public class ProfileUrls {

    private static final String AMAZONE_BASE_URL = "https://s3-eu-west-1.amazonaws.com";
    private static final String SEGMENT_PROFILE_IMAGES = "profile_images";
    private static final String SEGMENT_PROFILE_CERTIFICATES = "profile_certificates";

    public ProfileUrls(Context context) {
        bucketProfileImages = AppLaunchBase.getInstance(context).getUsersBucket() + '/' + SEGMENT_PROFILE_IMAGES;
        bucketCertificate = AppLaunchBase.getInstance(context).getUsersBucket() + '/' + SEGMENT_PROFILE_CERTIFICATES;
        // For a bucket "b", bucketProfileImages is "b/profile_images" and pictureBaseUrl is the
        // host followed by "/b/profile_images".
        pictureBaseUrl = AMAZONE_BASE_URL + '/' + bucketProfileImages;
        documentBaseUrl = AMAZONE_BASE_URL + '/' + bucketCertificate;
    }
    public String bucketProfileImages;
    public String bucketCertificate;
    public String documentBaseUrl;
    public String pictureBaseUrl;
}
