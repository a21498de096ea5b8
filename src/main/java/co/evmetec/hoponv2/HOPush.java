/*
 * HOPushManager implementation backed by OneSignal: the phone number and email are sent as tags
 * keyed phoneNumber and Email, and setToken does nothing.
 */
package co.evmetec.hoponv2;

import co.evmetec.common.HOPushManager;

import com.onesignal.OneSignal;

public class HOPush implements HOPushManager.HOPushInterface{
    @Override
    public void setPhoneNumber(String phoneNumber) {
        OneSignal.sendTag("phoneNumber", phoneNumber);
    }

    @Override
    public void setEmail(String email) {
        OneSignal.sendTag("Email", email);
    }

    @Override
    public void setToken(String token) {
    }
}
