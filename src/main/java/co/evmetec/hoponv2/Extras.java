/*
 * Holds public string and number constants plus getRemaningTime. That method renders the time left
 * until an expiry as HH:MM, or as a short localized date once more than 24 whole hours remain.
 */
package co.evmetec.hoponv2;

import android.content.Context;

import java.util.Locale;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class Extras {

    public static final long CACHE_VERSION = 1;
    public final static String KEY_TRACKING = "tracking";

    public final static int RESULT_CODE_DEAUTHNTICATION = 301;

    public static final String ENTITY_TYPE = "entityType";

    public static final String EXTRA_PARCELABLE_DETECTION = "parcelableDetection";

    public static final String EXTRA_PARCELABLE_DETECTIONS = "parcelableDetections";

    public static final String EXTRA_PARCELABLE_ARRAY_VALIDATIONS = "parcelableArrayValidations";

    public static final String PROFILE_TYPES = "profileType";

    public static final String PASSNGER_KEY = "keyPassenger";

    public static final String PAYMENT_METHODS_KEY = "paymentMethods";

    public final static String CACHE_KEY_PROFILES = "cacheKeyProfiles";

    public final static int NOTIFICATION_ID_BE = 101;

    public static final String EXTRA_STORE_PLANS = "storePlans";

    public static final String EXTRA_PLAN_STORE = "planStore";

    public static final String EXTRA_BUS_STOP_CODE = "busStopCode";

    public static final int RESULT_CODE_STORE_BOUGHT = 183;

    // intent filter action that starts the validation process.
    public static final String ACTION_VALIDATE = "co.evmetec.v2.action.validate";

    /**
     * Holds the same value as NOTIFICATION_ID_BE, but they are separate constants, so changing one
     * leaves the other.
     */
    public static final int RESULT_CODE_NAV = 101;
    public static final String EXTRA_NAV_ITEM_ID = "navItemID";

    /**
     * These action strings carry no package prefix, unlike ACTION_VALIDATE, and senders and
     * receivers must use exactly the same text.
     */
    public static final String ACTION_PAYMENT_CREATED = "paymentCreated";
    public static final String EXTRA_PAYMENT_METHOD = "paymentMethod";

    public static final String ACTION_TICKET_UPDATED = "ticketUpdated";
    public static final String ACTION_STORE_UPDATED = "storeUpadted";

    public static final String ACTION_PASSENGER_UPDATED = "passengerUpdated";

    public static final String EXTRA_BOARDING_ENTITIES = "boardingEntities";
    public static final String EXTRA_BOARDING_PROFILES = "boardingProfiles";
    public static final String EXTRA_BOARDING_SELF = "boardingSelf";
    public static final String EXTRA_SINGLE_PROFILE_TICKET = "singleProfileTicket";

    public static final String MY_TICKETS_KEY = "myTicketsKey";
    public static final String MULTI_TICKETS = "multiTickets";

    public static final String SELECTED_RIDE_TYPE = "selectedRideType";
    public static final String EXTRA_MY_TICKET_PLAN = "MyTicketPlan";

    public static final String ACTION_RIDE_SMS_SENT = "actionRideSmsSent";
    public static final String ACTION_RIDE_SMS_DELIVERED = "rideSmsDelivered";


    public static final String VALIDATION_SAVE_KEY = "validationSaveKey";

    public static final String STORE_KEY = "storeKey";


    public static final String EXTRA_COUNTRY_NAME = "countryName";
    public static final String EXTRA_COUNTRY_CODE = "countryCode";
    public static final String EXTRA_PARCELABLE_PASSENGER = "passenger";

    public static final String CARS = "cars";

    public static final String EXTRA_MY_TICKET_PLANS = "MyTicketPlans";
    public static final String EXTRA_BIKE_COUNT = "bikeCount";
    public static final String EXTRA_CAR = "car";

    public static final String EXTRA_STORE_MULTI_BUY_REQUEST = "storeMultiBuyRequest";
    public static final String SHOULD_ASK_PAYMENT = "shouldAskPayment";


    public static final String ANALYTICS_TIME_EVENT_DETECTION_TO_TRAVEL = "Detection To Travel";
    public static final String ANALYTICS_TIME_EVENT_BEADCON_DETECTION = "Beacon Detection";


    /**
     * @param expireDate
     * @return Remaining time as HH:MM, or the short localized date when more than 24 hours remain
     */
    public static String getRemaningTime(Context context, ZonedDateTime expireDate) {
        // Whole seconds from now until expireDate, negative once the date has passed; for example,
        // -30 s gives 0 hours and 0+1 minutes, printed as "00:01".
        long diff = Duration.between(ZonedDateTime.now(), expireDate).getSeconds();
        // Integer division truncates, so 89999 s gives 24 hours, which is not above 24. Anything
        // up to 24 h 59 m 59 s therefore still takes the HH:MM branch.
        long hours = diff / 3600;
        if (hours > 24) {
            // Formats the expiry date with the default locale's short date style.
            return expireDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        } else {
            // Rounds minutes up by adding one to the truncated remainder: 5430 s leaves 1830 s,
            // which is 30 minutes, shown as 31.
            long minutes = (diff % 3600 / 60) + 1;
            // Carries a full 60 minutes into the hour: 7199 s gives 1 hour and 59+1 = 60 minutes,
            // printed as 02:00, and 89999 s prints 25:00.
            String format = String.format(Locale.getDefault(),"%02d:%02d", hours + minutes / 60,
                    minutes % 60);

            return format;
        }
    }
}
