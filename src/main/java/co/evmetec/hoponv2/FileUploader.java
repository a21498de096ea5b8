/*
 * Uploads a FileUpload to an S3 bucket through the AWS TransferUtility. The constructor builds a
 * Cognito credentials provider and an S3 client for the EU_WEST_1 region. upload stores the file
 * under fileUpload.getName() with its content type as metadata. It tells the listener true once
 * the transfer reaches COMPLETED, or false on an error.
 */
package co.evmetec.hoponv2;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

public class FileUploader {

    private static final String COGNITO_IDENTITY_POOL = "eu-west-1:00000000-0000-0000-0000-000000000000";
    private TransferUtility transferUtility;

    private boolean syncComplete;
    private boolean success;

    public FileUploader(Context context) {
       // The caching provider keeps the Cognito identity on the device, which is why it needs the
       // Context.
       CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                COGNITO_IDENTITY_POOL,
                Regions.EU_WEST_1 // Region
        );

       AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
       s3Client.setRegion(Region.getRegion(Regions.EU_WEST_1));

       transferUtility = new TransferUtility(s3Client, context);
    }

    public void upload(String bucketName, final FileUpload fileUpload, final FileUploaderListener fileUploderListener) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(fileUpload.contentType);

        // The object key is the checksum-based name, so two files with the same md5sum and content
        // type map to the same key.
        TransferObserver transferObserver = transferUtility.upload(bucketName, fileUpload.getName(), fileUpload.file, metadata);
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED reaches the listener; other states such as paused or canceled
                // trigger no callback, and progress updates are ignored.
                if (state == TransferState.COMPLETED) {
                    fileUploderListener.onUploadFinish(fileUpload, true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                fileUploderListener.onUploadFinish(fileUpload, false);
            }

        });
    }

    public interface FileUploaderListener {
        void onUploadFinish(FileUpload fileUpload, boolean success);
    }
}
