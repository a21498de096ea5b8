/*
 * Holds one process-wide analytics sink and defines the event objects handed to it. getInstance
 * returns whatever init installed; when nothing is installed, it lazily creates a sink whose two
 * logEvent methods do nothing. It therefore never returns null, and events logged before init are
 * dropped. Every event extends AEvent, giving a name and a parameter map. Most also implement
 * GAEvent to expose category, action, label and value, while PathEvent implements GAScreen to
 * expose a screen title instead.
 */
package co.evmetec.common;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HOAnalyticManager {

    /**
     * Used by ATimedEvent as its category, not as an event name.
     */
    private static final String EVENT_BEACON_DETECTION = "Beacon Detection";
    private static final String EVENT_BLUETOOTH = "Bluetooth Status";

    private static final String EVENT_TRAVEL = "Travel";
    private static final String CATEGORY_PATH = "Path";
    private static final String EVENT_PATH = "Path";

    private static final String EVENT_CONTENT_VIEW = "Content View";
    private static final String EVENT_PURCHASE = "Purchase";

    private static final String CATEGORY_PURCHASE = "Purchase";
    private static final String EVENT_PAYMENT_METHODS = "Payment Methods";

    private static final String CATEGORY_CONTENT = "Content";
    private static final String CATEGORY_PAYMENT_METHODS = "Payment Methods";
    private static final String CATEGORY_USERS = "Users";
    private static final String EVENT_SIGN_UP = "Sign Up";
    private static final String EVENT_LOG_IN = "Log In";
    private static final String EVENT_PURCHASE_ATTEMPT = "Purchase Attempt";

    //Users
    private static final String ACTION_SIGN_UP = "Sign Up";
    private static final String ACTION_LOG_IN = "Log In";
    private static final String ACTION_VIEW = "View";
    private static final String ACTION_TRAVEL = "Travel";
    private static final String ACTION_BUY_ATTEMPT = "Buy Attempt";

    /**
     * The single installed sink, held in static state; set by init, and filled with the no-op
     * fallback by getInstance when null.
     */
    private static HOAnalyticInterface sHoCrashInterface;


    /**
     * Callers that keep the returned reference keep using it even after a later init installs a
     * different sink, so looking it up at each log call picks up the current one.
     */
    public static HOAnalyticInterface getInstance() {

        if (sHoCrashInterface == null) {
            sHoCrashInterface = new HOAnalyticInterface() {
                @Override
                public void logEvent(AEvent aEvent) {

                }

                @Override
                public void logEvent(Context context, AEvent aEvent) {

                }
            };
        }
        return sHoCrashInterface;
    }

    /**
     * Replaces the sink outright; passing null makes the next getInstance create a fresh no-op
     * fallback.
     */
    public static void init(HOAnalyticInterface HOAnalyticInterface) {
        HOAnalyticManager.sHoCrashInterface = HOAnalyticInterface;
    }

    /**
     * timed events
     */
    public static class ATimedEvent extends AEvent implements GAEvent {

        public String name;
        public long elapseTime;

        /**
         * Carries only a name and an elapsed time. getValue reports the time and getCategory the
         * beacon-detection constant, while action, label and toMap all return null.
         */
        public ATimedEvent(String name, long elapseTime) {
            this.name = name;
            this.elapseTime = elapseTime;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Returns null rather than an empty map, so a sink reading parameters must handle null
         * here and in APurchaseEvent.
         */
        @Override
        public Map<String, Object> toMap() {
            return null;
        }

        @Override
        public String getAction() {
            return null;
        }

        @Override
        public String getCategory() {
            return EVENT_BEACON_DETECTION;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public Long getValue() {
            return elapseTime;
        }
    }

    /**
     * a bluetooth Analytic event
     */
    public static class ABluetoothEvent extends AEvent implements GAEvent {

        /**
         * The range becomes the label and the status becomes the action in the GAEvent view; both
         * also go into the parameter map.
         */
        public String range;
        public String status;

        /**
         * Suggested status values; the constructor accepts any string and does not check against
         * these.
         */
        public static final String STATE_OPEN = "open";
        public static final String STATE_CLOSE = "close";

        /**
         * Private, so outside code can only build this event through the two-argument constructor.
         */
        private ABluetoothEvent() {
        }

        public ABluetoothEvent(String range, String state) {
            this.range = range;
            this.status = state;
        }

        @Override
        public String toString() {
            // For range "r" and status "open" this yields "Bluetooth Status r open"; null fields
            // print as "null".
            return String.format(Locale.ENGLISH, "%s %s %s", getName(), range, status);
        }

        @Override
        public String getName() {
            return EVENT_BLUETOOTH;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("range", range);
            params.put("status", status);
            return params;
        }

        @Override
        public String getAction() {
            return status;
        }

        @Override
        public String getCategory() {
            return EVENT_BLUETOOTH;
        }

        @Override
        public String getLabel() {
            return range;
        }

        @Override
        public Long getValue() {
            return null;
        }
    }

    /**
     * a login Analytic event
     */
    public static class ALogLoginEvent extends AEvent implements GAEvent {


        public boolean success;
        public String method;

        /**
         * The login result is exposed twice as the same words: toMap and getLabel both turn
         * success into "Success" or "Failed". The method is folded into the action.
         */
        public ALogLoginEvent(String method, boolean success) {
            this.method = method;
            this.success = success;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %s %s", getName(), method, String.valueOf(success));
        }

        @Override
        public String getName() {
            return EVENT_LOG_IN;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("method", method);
            params.put("success", success ? "Success" : "Failed");
            return params;
        }

        @Override
        public String getAction() {
            // For method "email" the action is "Log In email"; a null method gives "Log In null".
            return ACTION_LOG_IN + " " + method;
        }

        @Override
        public String getCategory() {
            return CATEGORY_USERS;
        }

        @Override
        public String getLabel() {
            return success ? "Success" : "Failed";
        }

        @Override
        public Long getValue() {
            return null;
        }
    }

    /**
     * a logsignup Analytic event
     */
    public static class ALogSignUp extends AEvent implements GAEvent {

        public boolean success;
        public String method;

        /**
         * Mirrors ALogLoginEvent with the sign-up name and action prefix. The category is the same
         * Users constant for both, so the action tells them apart.
         */
        public ALogSignUp(String method, boolean success) {
            this.method = method;
            this.success = success;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %s %s", getName(), method, String.valueOf(success));
        }

        @Override
        public String getName() {
            return EVENT_SIGN_UP;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("method", method);
            params.put("success", success ? "Success" : "Failed");
            return params;
        }

        @Override
        public String getAction() {
            // For method "email" the action is "Sign Up email".
            return ACTION_SIGN_UP + " " + method;
        }

        @Override
        public String getCategory() {
            return CATEGORY_USERS;
        }

        @Override
        public String getLabel() {
            return success ? "Success" : "Failed";
        }

        @Override
        public Long getValue() {
            return null;
        }
    }

    /**
     * screen Event
     */
    public static class PathEvent extends AEvent implements GAScreen {

        public String path;
        public String title;

        /**
         * A screen event: it implements GAScreen instead of GAEvent and exposes only the title as
         * the screen. The path travels only in the parameter map.
         */
        public PathEvent(String path, String title) {
            this.path = path;
            this.title = title;
        }

        @Override
        public String getName() {
            return EVENT_PATH;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("path", path);
            params.put("title", title);
            return params;
        }

        /**
         * Returns the title, so two paths with the same title look alike to a sink using this
         * view.
         */
        @Override
        public String getScreen() {
            return title;
        }
    }

    /**
     * payment method event
     */
    public static class ACreditCardEvent extends AEvent implements GAEvent {

        public static final String EVENT_ADD = "add";
        public static final String EVENT_REMOVE = "remove";

        /**
         * Expected to be EVENT_ADD or EVENT_REMOVE, though any string is stored; it is both the
         * action and the only map entry.
         */
        public String action;

        public ACreditCardEvent(String action) {
            this.action = action;
        }


        @Override
        public String getName() {
            return EVENT_PAYMENT_METHODS;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("action", action);
            return params;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public String getCategory() {
            return CATEGORY_PAYMENT_METHODS;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public Long getValue() {
            return null;
        }
    }

    /**
     * a content View event
     */
    public static class AContentViewEvent extends AEvent implements GAEvent {

        /**
         * Set by the caller after construction because the constructor takes nothing. If left
         * unset, the map value, the label and toString all carry null, with toString giving
         * "Content View null".
         */
        public String contentName;


        public AContentViewEvent() {

        }


        @Override
        public String getName() {
            return EVENT_CONTENT_VIEW;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("contentName", contentName);
            return params;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %s", getName(), contentName);
        }

        @Override
        public String getAction() {
            return ACTION_VIEW;
        }

        @Override
        public String getCategory() {
            return CATEGORY_CONTENT;
        }

        @Override
        public String getLabel() {
            return contentName;
        }

        @Override
        public Long getValue() {
            return null;
        }
    }

    /**
     * a travel begin Analytic event
     */
    public static class ATravelEvent extends AEvent implements GAEvent{

        /**
         * Unlike the other GAEvent types, the category here is not fixed but is the caller's
         * vehicleType; for example, VEHICLE_TYPE_BUS gives category "bus".
         */
        public static final String VEHICLE_TYPE_BUS = "bus";
        public String vehicleType;
        public String vehicleId;

        public ATravelEvent(String vehicleType, String vehicleId) {
            this.vehicleType = vehicleType;
            this.vehicleId = vehicleId;
        }

        @Override
        public String getName() {
            return EVENT_TRAVEL;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("vehicleType", vehicleType);
            params.put("vehicleId", vehicleId);
            return params;
        }

        @Override
        public String getAction() {
            return ACTION_TRAVEL;
        }

        @Override
        public String getCategory() {
            return vehicleType;
        }

        @Override
        public String getLabel() {
            return vehicleId;
        }

        @Override
        public Long getValue() {
            return null;
        }
    }


    /**
     * an Buy AttemptEvent
     */
    public static class APurchaseAttemptEvent extends AEvent implements GAEvent {

        public String itemId;
        public String error;


        public APurchaseAttemptEvent(String itemId) {
            this.itemId = itemId;
        }

        /**
         * The single-argument constructor leaves error null, and toMap then omits the error key
         * entirely instead of storing null.
         */
        public APurchaseAttemptEvent(String itemId,String error) {
            this.itemId = itemId;
            this.error = error;
        }

        @Override
        public String getName() {
            return EVENT_PURCHASE_ATTEMPT;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("itemId", itemId);
            if (error!=null) {
                params.put("error", error);
            }
            return params;
        }

        @Override
        public String getAction() {
            return ACTION_BUY_ATTEMPT;
        }

        @Override
        public String getCategory() {
            return CATEGORY_PURCHASE;
        }

        @Override
        public String getLabel() {
            return itemId;
        }

        @Override
        public Long getValue() {
            return null;
        }
    }
    /**
     * an Buy event
     */
    public static class APurchaseEvent extends AEvent {

        /**
         * Fields are public and set after construction. This type does not implement GAEvent and
         * its toMap returns null, so none of these fields reach a sink through the shown
         * accessors.
         */
        public BigDecimal price;
        public Currency currency;
        public String itemId;
        public String itemName;


        public APurchaseEvent() {
        }


        @Override
        public String getName() {
            return EVENT_PURCHASE;
        }

        @Override
        public Map<String, Object> toMap() {
            return null;
        }
    }

    /**
     * egg event
     */
    public static class AEggEvent extends AEvent {

        private static final String EVENT_EGG = "egg";
        public String value;

        /**
         * EVENT_EGG is private to this class, so the name "egg" is only reachable through getName.
         * The private constructor forces callers to supply a value.
         */
        private AEggEvent() {
        }

        public AEggEvent(String value) {
            this.value = value;

        }


        @Override
        public String getName() {
            return EVENT_EGG;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("value", value);
            return params;
        }
    }

    /**
     * Base contract every event here shares: a name and a parameter map, whose keys are chosen per
     * event type.
     */
    public static abstract class AEvent {
        public abstract String getName();

        public abstract Map<String, Object> toMap();
    }

    /**
     * The sink contract; an implementation must provide both overloads, with and without a
     * Context.
     */
    public interface HOAnalyticInterface {
        void logEvent(AEvent aEvent);

        void logEvent(Context context, AEvent aEvent);
    }
    /**
     * Optional category/action/label/value view of an event. getValue is a boxed Long so that null
     * means no value; ATimedEvent is the only type here that returns one.
     */
    public interface GAEvent {
        String getAction();

        String getCategory();

        String getLabel();

        Long getValue();
    }

    /**
     * Implemented only by PathEvent among the types here.
     */
    public interface GAScreen{
        String getScreen();
    }

}
