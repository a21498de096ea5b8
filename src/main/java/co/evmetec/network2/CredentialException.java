/*
 * Checked exception that the secure storage throws when credentials are missing, cannot be
 * decrypted, or the cipher cannot be set up.
 */
package co.evmetec.network2;

public class CredentialException extends Exception {

    public CredentialException() {
    }

    public CredentialException(String detailMessage) {
        super(detailMessage);
    }

    public CredentialException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CredentialException(Throwable throwable) {
        super(throwable);
    }
}
