package co.evmetec.common;

/**
 * Holds the global push service binding, which is told the user's phone number, e-mail and token.
 * Until init is called, getInstance returns one that ignores them, so callers never need a null
 * check.
 */
public class HOPushManager {

    private static HOPushInterface sHoPushInterface;

    public static HOPushInterface getInstance() {
        if (sHoPushInterface == null) {
            sHoPushInterface = new HOPushInterface() {
                @Override
                public void setPhoneNumber(String phoneNumber) {
                }

                @Override
                public void setEmail(String email) {
                }

                @Override
                public void setToken(String token) {
                }
            };
        }
        return sHoPushInterface;
    }

    /**
     * Replaces the binding for every later getInstance call.
     */
    public static void init(HOPushInterface hoPushInterface) {
        HOPushManager.sHoPushInterface = hoPushInterface;
    }

    public interface HOPushInterface {
        void setPhoneNumber(String phoneNumber);

        void setEmail(String email);

        void setToken(String token);
    }
}
