/*
 * Keeps the session token, user secret and user identifier in a dedicated SharedPreferences file.
 * The token and secret are encrypted with PBEWithMD5AndDES, salted with the device's ANDROID_ID at
 * 20 iterations, and stored as Base64 text. A lazily created singleton builds the key and
 * parameter spec once; each encrypt or decrypt call then makes a fresh Cipher from them. getToken,
 * getUserSecret and getCredentialsV1 read through decrypt, which turns any failure into null.
 * getTokenV2 and hasCredentials go through decryptV2, which reports failures as
 * CredentialException.
 */
package co.evmetec.network2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

@SuppressWarnings({"SameParameterValue", "Duplicates"})
public class SecureStorageV2 {

    private static final String PRIVATE_PREFS_KEY = "YEK_SFERP_ETAVIRP";
    private static final String TAG = "SecureStorageV2";

    private static final String TOKEN_KEY = "Y3K_N3K0T";
    private static final String USER_SECRET_KEY = "Y3K_T3RK1S";
    private static final String USER_IDENTIFIER_KEY = "userIdentifier";

    private static final String UTF8 = "utf-8";
    // Password characters for the PBE key: every install derives the same key from these, and only
    // the salt differs per device.
    private static final char[] S3KR3T = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    private static SecureStorageV2 instance = null;

    private final SharedPreferences mSharedPreferences;

    // Both are set once in the constructor and reused for every cipher. Stored values therefore
    // decrypt only with the same password and ANDROID_ID salt.
    private SecretKey key;
    private PBEParameterSpec pbeParameterSpec;

    // The first successful call fixes the preferences file and salt. A constructor that throws
    // leaves instance null, so the next call tries again.
    public static SecureStorageV2 getInstance(Context context) throws CredentialException {
        if (instance == null) {
            instance = new SecureStorageV2(context);
        }
        return instance;
    }

    private SecureStorageV2(Context context) throws CredentialException {
        mSharedPreferences = context.getSharedPreferences(PRIVATE_PREFS_KEY,
                Context.MODE_PRIVATE);

        try {
            key = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                    .generateSecret(new PBEKeySpec(S3KR3T));

            // the device's ANDROID_ID is used as the salt
            pbeParameterSpec = new PBEParameterSpec(
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes(UTF8),
                    20);

        } catch (UnsupportedEncodingException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Failure to build the key or salt aborts construction, and getInstance passes it on
            // as CredentialException wrapping the cause.
            throw new CredentialException(e);
        }
    }

    // Removes every entry, including the identifier and region key. The in-memory key and salt
    // stay, so later writes still work.
    public synchronized void clearData() {
        Log.w(TAG, "clearData");
        mSharedPreferences.edit().clear().apply();
    }

    // A stored token counts only if it decrypts without error. A token saved as null was encrypted
    // as an empty string, decrypts to "", and so yields true.
    public synchronized boolean hasCredentials() throws CredentialException {
        Log.v(TAG, String.format("hasCredentials:%s", mSharedPreferences.getString(TOKEN_KEY, null) != null));
        // A missing token returns false here and never reaches decryptV2.
        if (mSharedPreferences.getString(TOKEN_KEY, null) == null) {
            return false;
        }
        return getTokenV2() != null;
    }

    public synchronized String getToken() {
        final String value = mSharedPreferences.getString(TOKEN_KEY, null);
        // Returns null both when nothing is stored and when decryption fails; callers cannot tell
        // the two apart.
        return value == null ? null : decrypt(value);
    }

    // A null token is stored as the encryption of an empty string, so getToken later returns ""
    // rather than null.
    public synchronized void setToken(String token) {
        final String etoken = encrypt(token);
        mSharedPreferences.edit().putString(TOKEN_KEY, etoken).apply();
        Log.w(TAG, "setToken");
    }

    // Unlike getToken, a stored value that fails to decrypt raises CredentialException. With no
    // stored token, it decrypts an empty byte array instead of returning null.
    public synchronized String getTokenV2() throws CredentialException {
        final String value = mSharedPreferences.getString(TOKEN_KEY, null);
        try {
            return decryptV2(value);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | BadPaddingException | InvalidKeyException
                | IllegalBlockSizeException | UnsupportedEncodingException e) {
            throw new CredentialException(e);
        }
    }

    public synchronized String getUserSecret() {
        final String value = mSharedPreferences.getString(USER_SECRET_KEY, null);
        return value == null ? null : decrypt(value);
    }

    /**
     * Encrypts a string value and returns it base64 encoded.
     * If null is passed, an empty value is encrypted.
     */
    private synchronized String encrypt(String value) {
        try {
            final byte[] bytes = value != null ? value.getBytes(UTF8) : new byte[0];
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, pbeParameterSpec);
            // NO_WRAP keeps the Base64 text on one line, which decrypt's DEFAULT mode reads back
            // unchanged.
            return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), UTF8);
        } catch (Exception e) {
            // Any cipher failure becomes an unchecked exception. Callers encrypt before opening
            // the editor, so nothing is written when this throws.
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts a base64 string, returning null on failure.
     */
    private synchronized String decrypt(String value) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // also turns into null.
            final byte[] bytes = value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0];
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, pbeParameterSpec);
            return new String(pbeCipher.doFinal(bytes), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized String decryptV2(String value) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        // These logs show only whether a value exists and its decoded length, never its content.
        Log.w(TAG, "decryptV2-value-present:" + (value != null));
        final byte[] bytes = value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0];
        Log.w(TAG, "decryptV2-bytes-size:" + bytes.length);
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, pbeParameterSpec);
        return new String(pbeCipher.doFinal(bytes), UTF8);
    }

    // The identifier is kept as plain text, unlike the token and secret.
    public synchronized String getUserIdentifier() {
        return mSharedPreferences.getString(USER_IDENTIFIER_KEY, null);
    }

    public synchronized void setUserIdentifier(String token) {
        mSharedPreferences.edit().putString(USER_IDENTIFIER_KEY, token).apply();
    }

    // Writes the token and secret in one edit but leaves any stored identifier as it was, so
    // getCredentialsV1 still fails if no identifier was ever saved.
    public synchronized void setCredentialsDash(String token, String userSecret) {
        final String etoken = encrypt(token);
        final String euserSecret = encrypt(userSecret);
        mSharedPreferences
                .edit()
                .putString(TOKEN_KEY, etoken)
                .putString(USER_SECRET_KEY, euserSecret)
                .apply();
    }

    // Passing null for userIdentifier keeps whatever identifier was stored before.
    public synchronized void setCredentialsV1(String token, String userSecret, String userIdentifier) {
        final String etoken = encrypt(token);
        final String euserSecret = encrypt(userSecret);
        final SharedPreferences.Editor editor = mSharedPreferences
                .edit()
                .putString(TOKEN_KEY, etoken)
                .putString(USER_SECRET_KEY, euserSecret);
        // the identifier is optional
        if (userIdentifier != null) {
            editor.putString(USER_IDENTIFIER_KEY, userIdentifier);
        }
        editor.apply();
    }

    // The raw entries are checked in the order token, secret, identifier, and the message names
    // the first one missing. Decryption starts only after all three are present.
    public synchronized CredentialsV1 getCredentialsV1() throws CredentialException {
        final String etoken = mSharedPreferences.getString(TOKEN_KEY, null);
        final String euserSecret = mSharedPreferences.getString(USER_SECRET_KEY, null);
        final String userIdentifier = mSharedPreferences.getString(USER_IDENTIFIER_KEY, null);
        if (etoken == null) {
            throw new CredentialException("token == null");
        } else if (euserSecret == null) {
            throw new CredentialException("userSecret == null");
        } else if (userIdentifier == null) {
            throw new CredentialException("userIdentifier == null");
        }
        final String token = decrypt(etoken);
        final String userSecret = decrypt(euserSecret);
        // decrypt returns null on any failure, so an unreadable ciphertext stops here instead of
        // yielding partial credentials.
        if (token == null || userSecret == null) {
            throw new CredentialException("decrypt failed");
        }
        return new CredentialsV1(token, userSecret, userIdentifier);
    }

    // Holds the plaintext values that getCredentialsV1 returns after decryption.
    public static class CredentialsV1 {
        public String token;
        public String userSecret;
        public String userIdentifier;

        public CredentialsV1(String token, String userSecret, String userIdentifier) {
            this.token = token;
            this.userSecret = userSecret;
            this.userIdentifier = userIdentifier;
        }
    }
    
    
    // The region secret key is stored and returned as plain text, outside the encryption used for
    // the token and secret.
    private static final String REGION_SECRET_KEY = "regionSecretKey";
    public void setRegionSecretKey(String key) {
        mSharedPreferences.edit().putString(REGION_SECRET_KEY, key).apply();
    }

    public String getRegionSecretKey() {
        return mSharedPreferences.getString(REGION_SECRET_KEY, null);
    }
}
