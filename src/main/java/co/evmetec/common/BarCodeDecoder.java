/*
 * Turns a scanned QR string into a vehicle code by parsing it as an Android Uri. It checks the
 * authority and the source query parameter before reading the numeric code, and every rejection
 * surfaces as the checked BarCodeDecoderException.
 */
package co.evmetec.common;

import android.net.Uri;

public class BarCodeDecoder {

    private static final String EVMETEC_AUTHORITY = "evmetec.co";
    private static final String EVMETEC_SOURCE_QR = "qr";

    /**
     * Accepts only URIs whose authority is exactly evmetec.co and whose source parameter is qr.
     * Returns the code parameter as a long.
     */
    public long extractVehicleCode(String qrString) throws BarCodeDecoderException {
        Uri uri = Uri.parse(qrString);

        if(!EVMETEC_AUTHORITY.equals(uri.getAuthority())) {
            throw new BarCodeDecoderException("Wrong authority");
        }

        if (!EVMETEC_SOURCE_QR.equals(uri.getQueryParameter("source"))) {
            throw  new BarCodeDecoderException("Wrong source");
        }
        // When the code parameter is absent, getQueryParameter gives null and Long.parseLong
        // throws NumberFormatException. Missing and non-numeric codes therefore both end up as
        // "illegal code".
        String code = uri.getQueryParameter("code");
        try {
            return Long.parseLong(code);
        } catch (NumberFormatException e) {
            throw new BarCodeDecoderException("illegal code", e);
        }
    }

    public static class BarCodeDecoderException extends Exception {

        public BarCodeDecoderException() {
        }

        public BarCodeDecoderException(String detailMessage) {
            super(detailMessage);
        }

        public BarCodeDecoderException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BarCodeDecoderException(Throwable throwable) {
            super(throwable);
        }
    }
}
