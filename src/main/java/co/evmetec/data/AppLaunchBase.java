/*
 * Reads the host app's manifest meta-data once and serves typed lookups over it from a single
 * shared instance. The constructor loads ApplicationInfo with its meta-data Bundle and reads the
 * production code. getFlavorSettings and getFlavorSettings2 later map that code to cached settings
 * objects. Several getters read resource ids from meta-data and resolve them through the passed
 * Context. Others read strings, ints or booleans with their own defaults, or fail fast when a
 * required key is absent.
 */
package co.evmetec.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Objects;

public class AppLaunchBase
{

    /**
     * Keys of manifest meta-data entries. The public ones are passed by callers to the generic
     * getters; the private ones are read only by the dedicated getters below.
     */
    public final static String META_AD_UNIT_ID = "co.evmetec.v1.adUnitID";
    public final static String META_SUPPORT_MULTI_RIDE = "co.evmetec.v2.support.multiride";
    public final static String META_SUPPORT_MULTI_RIDE_AUTO_BUY = "co.evmetec.v2.support.multiRideAutoBuy";
    public final static String META_SUPPORT_SINGLE_RIDE_AUTO_BUY = "co.evmetec.v2.support.singleRideAutoBuy";
    public final static String META_SUPPORT_AUTO_BUY_ASK = "co.evmetec.v2.support.autoBuyAsk";
    public final static String META_SUPPORT_PRELOAD_CACHE = "co.evmetec.v2.support.preLoadCache";
    public final static String META_SUPPORT_NO_DEFAULT_PROFILE = "co.evmetec.v2.support.noDefaultProfile";
    public final static String META_SUPPORT_SMS_LOGIN = "co.evmetec.v2.support.smsLogin";
    public final static String META_SUPPORT_SMS_VALIDATION = "co.evmetec.v2.support.sms_validation";
    public final static String META_SUPPORT_RIDE_NO_BEACON = "co.evmetec.v2.support.supportRideNoBeacon";
    public final static String META_SUPPORT_PAYMENT_METHODS = "co.evmetec.v2.support.paymentMethods";
    public final static String META_SUPPORT_PAYMENT_APPROVE_DIALOG = "co.evmetec.v2.paymentApproveDialog";
    public final static String META_SUPPORT_PROFILES = "co.evmetec.v2.support.profiles";
    public static final String META_SUPPORT_ONBOARDING = "co.evmetec.v2.support.onboarding";

    public static final String META_VERSION_STORE = "co.evmetec.v2.storeVersion";
    public static final String META_VERSION_PAYMENT_METHOD = "co.evmetec.v2.paymentMethodVersion";
    public static final String META_VERSION_VALIDATION_RIDE = "co.evmetec.v2.validationRideVersion";
    public static final String META_VERSION_BOARDING_PASS = "co.evmetec.v2.boardingPassVersion";

    public final static String META_CUSTOMER_ID = "co.evmetec.v2.customerId";
    public final static String CUSTOMER_ID_BVG = "bvg";
    public final static String META_BIBO_BEACON_TYPE = "co.evmetec.v2.biboBeaconType";
    private static final String META_HOST_ICON = "co.evmetec.sdk.hostIcon";
    private static final String META_BEACON_ENABLE = "co.evmetec.sdk.beaconEnable";
    private static final String META_PRODUCTION_CODE = "co.evmetec.sdk.PRODUCTION_CODE";
    private static final String META_TARGET_LOCAL = "co.evmetec.sdk.local";


    private static final String META_API_KEY = "co.evmetec.sdk.API_KEY";

    private static final String META_BUS_FFT = "co.evmetec.sdk.busFftBins";
    private static final String META_BIKE_FFT = "co.evmetec.sdk.bikeFtsBins";

    private static final String META_VEHICLE_BUCKET = "co.evmetec.sdk.vehicle.bucket";
    private static final String META_USERS_BUCKET = "co.evmetec.sdk.users.bucket";
    private static final String META_RIDE_SMS_SEND_NUMBER = "co.evmetec.v2.SMSSendNumber";

    private static final String META_SOUND_CONFIRM = "co.evmetec.v2.soundconfirm";
    private static final String META_SOUND_BEOUT = "co.evmetec.v2.soundbeout";
    public static final String META_SUPPORT_VEHICLE = "co.evmetec.v2.support.vehicle";

    private static final String META_SUPPORT_STORE_DETAILS = "co.evmetec.v2.support.storedetails";

    private static final String META_SERVER_URL = "co.evmetec.v2.serverURL";
    private static final String META_SERVER_URL_STAGING = "co.evmetec.v2.evmetecServerURLStaging";
    private static final String META_SERVER_URL_DEV = "co.evmetec.v2.serverURLDev";

    public static final String META_BIBO_SDK_ENABLED = "co.evmetec.v2.support.biboSdkEnabled";
    public final static String META_SIGNAL_SDK_ENABLED = "co.evmetec.v2.support.signalSdkEnabled";
    public static final String META_BIBO_SDK_AUTO_CHECKIN_ENABLED = "co.evmetec.v2.support.biboSdkAutoCheckin";
    public static final String META_BIBO_SDK_IN_OUT_DETECTION_ENABLED = "co.evmetec.v2.support.biboSdkInOutDetection";

    private static final String META_LIMIT_SINGLE_PAYMENT_METHOD = "co.evmetec.limit.singlePaymentMethod";
    private final static String META_VERBOSE = "co.evmetec.v2.verbose";

    private static final String TAG = "AppLaunchBase";

    /**
     * Created lazily in getInstance without synchronization; it stays null if the package lookup
     * failed.
     */
    private static AppLaunchBase ourInstance;
    private ApplicationInfo applicationInfo;
    private int currentFlavor;

    /**
     * Public and static, set through setStartClass; nothing in this class reads it.
     */
    public static Class<?> startClass;

    private FlavorSettings flavorSettings;
    private FlavorSettings2 flavorSettings2;

    private AppLaunchBase(Context context) throws PackageManager.NameNotFoundException
    {
        // GET_META_DATA is needed; without it metaData would be null and every getter would fail.
        this.applicationInfo = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        // Bundle.getInt returns 0 when the key is absent.
        this.currentFlavor = applicationInfo.metaData.getInt(META_PRODUCTION_CODE);
    }

    /**
     * The first Context wins; later calls return the same instance and ignore their argument. If
     * the lookup throws, a warning is logged, null is returned and the next call tries again.
     */
    public static AppLaunchBase getInstance(Context context)
    {
        if (ourInstance == null)
        {
            try
            {
                ourInstance = new AppLaunchBase(context);
            } catch (PackageManager.NameNotFoundException e)
            {
                Log.w(TAG, "getInstance", e);
            }
        }
        return ourInstance;
    }

    public static void setStartClass(Class<?> startClass)
    {
        AppLaunchBase.startClass = startClass;
    }

    public int[] getBusFFTBins(Context context)
    {
        // The meta-data value is the resource id of an integer array, resolved against the given
        // Context's resources.
        return context.getResources().getIntArray(applicationInfo.metaData.getInt(META_BUS_FFT));
    }

    public int[] getBikeFFTBins(Context context)
    {
        return context.getResources().getIntArray(applicationInfo.metaData.getInt(META_BIKE_FFT));
    }

    public String getString(@metaString String meta)
    {
        return applicationInfo.metaData.getString(meta);
    }

    public int getVersion(@metaVersion String meta)
    {
        return applicationInfo.metaData.getInt(meta);
    }

    public String getEvmeTecApiKey()
    {
        return applicationInfo.metaData.getString(META_API_KEY);
    }

    public int getBiboBeaconType()
    {
        // Falls back to 2 when the key is absent.
        return applicationInfo.metaData.getInt(META_BIBO_BEACON_TYPE, 2);
    }

    public String getVehicleBucket()
    {
        String vehicleBucket = this.applicationInfo.metaData.getString(META_VEHICLE_BUCKET);
        // Required key: throws NullPointerException with this message instead of returning null.
        Objects.requireNonNull(vehicleBucket, "vehicle bucket meta not set");
        return vehicleBucket;
    }

    public String getUsersBucket()
    {
        String userBucket = this.applicationInfo.metaData.getString(META_USERS_BUCKET);
        Objects.requireNonNull(userBucket, "users bucket meta not set");
        return userBucket;
    }

    public String getSoundNameConfirm()
    {
        String soundNameConfirm = this.applicationInfo.metaData.getString(META_SOUND_CONFIRM);
        Objects.requireNonNull(soundNameConfirm, "sound confirm meta not set");
        return soundNameConfirm;
    }

    public String getSoundNameBeOut()
    {
        String soundNameBeOut = this.applicationInfo.metaData.getString(META_SOUND_BEOUT);
        Objects.requireNonNull(soundNameBeOut, "sound beout meta not set");
        return soundNameBeOut;
    }

    public String[] getSMSSendNumbers(Context context)
    {
        // The meta-data value is the resource id of a string array.
        return context.getResources().getStringArray(this.applicationInfo.metaData.getInt(META_RIDE_SMS_SEND_NUMBER));
    }

    /**
     * The array holds a default number followed by country / number pairs, e.g. [111, IL, 222, DE,
     * 333]. For country DE the loop checks index 1 (IL), then index 3 (DE), and returns index 4,
     * 333. An unknown or null country returns 111.
     */
    public String getSMSSendNumber(Context context, String country)
    {
        String[] smsSendNumbers = getSMSSendNumbers(context);
        // An empty array yields null rather than a number.
        if (smsSendNumbers.length == 0)
        {
            return null;
        }
        String countrySMSSendNumber = smsSendNumbers[0];

        // after the default number, the array holds country / number pairs
        if (country != null && smsSendNumbers.length > 1)
        {
            for (int index = 1; index < smsSendNumbers.length; index += 2)
            {
                if (country.equals(smsSendNumbers[index]))
                {
                    countrySMSSendNumber = smsSendNumbers[index + 1];
                    break;
                }
            }
        }

        return countrySMSSendNumber;
    }

    public int getHostIcon()
    {
        // Returns 0 when the key is absent; 0 is never a valid resource id.
        return applicationInfo.metaData.getInt(META_HOST_ICON, 0);
    }

    public boolean isBeaconEnabled()
    {
        return applicationInfo.metaData.getBoolean(META_BEACON_ENABLE, false);
    }

    public boolean isStoreDetailsSupported()
    {
        return applicationInfo.metaData.getBoolean(META_SUPPORT_STORE_DETAILS, false);
    }

    public boolean isLimitToSingleCreditCard()
    {
        // Unlike the other flags, this one defaults to true, so it limits to one card unless the
        // manifest sets it to false.
        return applicationInfo.metaData.getBoolean(META_LIMIT_SINGLE_PAYMENT_METHOD, true);
    }

    public boolean isVerbose()
    {
        return applicationInfo.metaData.getBoolean(META_VERBOSE, false);
    }

    /**
     * Keys absent from the manifest read as unsupported.
     */
    public boolean isSupported(@IsSupported String meta)
    {
        return applicationInfo.metaData.getBoolean(meta, false);
    }


    /**
     * Maps the production code to a settings object and caches it. An unknown code yields null,
     * which is not cached, so each later call runs the switch again and again returns null.
     */
    public FlavorSettings getFlavorSettings()
    {
        if (flavorSettings != null)
        {
            return flavorSettings;
        }

        switch (currentFlavor)
        {
            case ProductionCode.Flavor_PRODUCTION:
                flavorSettings = new ProductionFlavor();
                break;
            case ProductionCode.Flavor_QA:
                flavorSettings = new QAFlavor();
                break;
            case ProductionCode.Flavor_DEV:
                flavorSettings = new DevFlavorSettings();
                break;
            default:
                flavorSettings = null;
                break;
        }
        return flavorSettings;
    }




    /**
     * Uses a different set of codes from getFlavorSettings. Any other code, including those
     * handled there, builds settings from the serverURL meta-data, which may be null. The result
     * is cached.
     */
    public FlavorSettings2 getFlavorSettings2()
    {
        if (flavorSettings2 != null)
        {
            return flavorSettings2;
        }

        switch (currentFlavor)
        {
            case ProductionCode.Flavor_DASH_PRODUCTION:
                flavorSettings2 = new DashProductionFlavor();
                break;
            case ProductionCode.Flavor_DASH_DEV:
                flavorSettings2 = new DashDevFlavor();
                break;
            case ProductionCode.Flavor_CZ_DASH_PRODUCTION:
                flavorSettings2 = new CZDashProductionFlavor();
                break;
            default:
                String serverUrl = applicationInfo.metaData.getString(META_SERVER_URL);
                flavorSettings2 = new FlavorSettings2(serverUrl);
                break;
        }
        return flavorSettings2;
    }

    /**
     * With source retention, these StringDef annotations only drive lint checks on the arguments
     * of getString, getVersion and isSupported; they do nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({META_AD_UNIT_ID, META_RIDE_SMS_SEND_NUMBER, META_BIBO_BEACON_TYPE, META_SOUND_CONFIRM,
        META_SOUND_BEOUT, META_SERVER_URL, META_SERVER_URL_STAGING, META_SERVER_URL_DEV, META_CUSTOMER_ID})
    @interface metaString
    {

    }


    @Retention(RetentionPolicy.SOURCE)
    @StringDef({META_VERSION_VALIDATION_RIDE, META_VERSION_STORE, META_VERSION_PAYMENT_METHOD, META_VERSION_BOARDING_PASS})
    @interface metaVersion
    {

    }


    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
        META_SUPPORT_NO_DEFAULT_PROFILE,
        META_SUPPORT_PAYMENT_APPROVE_DIALOG,
        META_SUPPORT_PAYMENT_METHODS,
        META_SUPPORT_RIDE_NO_BEACON,
        META_SUPPORT_SMS_LOGIN,
        META_SUPPORT_SMS_VALIDATION,
        META_SUPPORT_PRELOAD_CACHE,
        META_SUPPORT_AUTO_BUY_ASK,
        META_SUPPORT_SINGLE_RIDE_AUTO_BUY,
        META_SUPPORT_MULTI_RIDE_AUTO_BUY,
        META_SUPPORT_MULTI_RIDE,
        META_SUPPORT_VEHICLE,
        META_SUPPORT_PROFILES,
        META_SUPPORT_ONBOARDING,
        META_SIGNAL_SDK_ENABLED
    })
    @interface IsSupported
    {

    }

    /**
     * Expects language_country; for example, he_IL gives Locale(he, IL). Parts after the second
     * are ignored. A value with no underscore, or a missing key, falls back to the default locale.
     */
    public Locale getTargetLocale()
    {
        String local = this.applicationInfo.metaData.getString(META_TARGET_LOCAL);
        if (local != null)
        {
            String[] parts = local.split("_");
            if (parts.length >= 2)
            {
                return new Locale(parts[0], parts[1]);
            }
        }
        return Locale.getDefault();
    }

}
