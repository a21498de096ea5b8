/*
 * Builds an SMS payload as colon-separated text of token, region code, ticket profiles and two
 * flags, then Base64-encodes its UTF-8 bytes. The setters chain and can be called in any order
 * before build.
 */
package co.evmetec.hoponv2;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SMSBuilder {
    private static final String TAG = "RoundedImageView";

    private String shortToken;
    private String regionCode;
    private boolean autoBuy;
    private boolean forMe;
    private ArrayList<SMSProfile> smsProfiles;

    public SMSBuilder() {

    }


    public SMSBuilder setShortToken(String shortToken) {
        this.shortToken = shortToken;
        return this;
    }

    public SMSBuilder setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    public SMSBuilder setAutoBuy(boolean autoBuy) {
        this.autoBuy = autoBuy;
        return this;
    }

    public SMSBuilder setForMe(boolean forMe) {
        this.forMe = forMe;
        return this;
    }

    public SMSBuilder addProfile(long ticketID, int count) {
        if (smsProfiles == null) {
            smsProfiles = new ArrayList<>();
        }
        smsProfiles.add(new SMSProfile(ticketID, count));
        return this;
    }

    /**
     * Example: token ab, region r, profiles (5, 2) and (7, 1), autoBuy true and forMe false give
     * ab:r:5-2,7-1:t:f before encoding. With no profiles the third field is empty (ab:r::t:f), and
     * an unset token or region is written as null.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        sb.append(shortToken);
        sb.append(":");
        sb.append(regionCode);
        sb.append(":");

        if (smsProfiles != null) {
            boolean first = true;

            for (SMSProfile smsProfile : smsProfiles) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(smsProfile.ticketID);
                sb.append("-");
                sb.append(smsProfile.count);
            }
        }

        sb.append(":");
        sb.append(autoBuy ? "t" : "f");
        sb.append(":");
        sb.append(forMe ? "t" : "f");


        try {
            // Base64.DEFAULT wraps long output and ends it with a newline; the catch returns null,
            // though Java always supports UTF-8.
            return Base64.encodeToString(sb.toString().getBytes("UTF-8"), Base64.DEFAULT);
        }catch(UnsupportedEncodingException e) {
            Log.v(TAG, "fail creating base64 Sms", e);
            return null;
        }

    }

    public static class SMSProfile {
        private long ticketID;
        private int count;
        public SMSProfile(long ticketID, int count) {
            this.ticketID = ticketID;
            this.count = count;
        }
    }
}
