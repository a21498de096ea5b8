// Stand-in for the app's v2 backend, which can't be had here: the catalog and state records of
// BackendStandIn. Field names turn into the JSON names of co.evmetec.network2.v2 (Gson with
// LOWER_CASE_WITH_UNDERSCORES); transient fields stay inside the stand-in.
package stubs.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Model {
    private Model() {
    }

    /** stubs/data/backend-catalog.json */
    static class Catalog {
        Settings settings;
        List<Profile> profiles;
        List<StorePlan> storePlans;
        List<Station> stations;
        List<Vehicle> vehicles;
        List<BusStop> busStops;
        List<Promotion> promotions;
    }

    static class Settings {
        String agencyName, agencyLogoUrl, currency;
        long pinCodeAbove;
        int receiptValidMinutes, punchTicketValidDays, smsCodeValidMinutes, busStopsLimit;
    }

    /** ProfileV2, plus approval_valid_days */
    static class Profile {
        long id, ticketPriceId;
        String name, entityType, groupName;
        boolean isAutoApprove, isRequestable;
        int displayOrder, approvalValidDays;
        List<Param> profileParameters;
    }

    /** ProfileParameterV2 */
    static class Param {
        String description, fieldName, placeHolder;
        int displayOrder;
        boolean isMandatory;
        ParamType profileParameterType;
    }

    static class ParamType { String description, dataType, validationRegex; }

    /** StorePlanV2, plus the rides it is valid for, auto_buy and validity_minutes (time-based) */
    static class StorePlan {
        int ticketStoreId, punchesCount, zoneDisplayOrder, display, validityMinutes;
        String name, region, agency, entityType, ticketType, currency, zoneId, zoneName, zoneDescription;
        String parentDisplayGroup, displayGroup;
        boolean isAvailable, isCurrentlySold, autoBuy;
        long moneyAmount;
        List<String> ticketInformation, rides;
        List<TicketProfile> ticketProfiles;
    }

    static class TicketProfile {
        long ticketPriceId, profileId, profilePrice;
        String profileName, profileGroup;
    }

    /** A pier: its code is a detection code (also StationsLocation's fields). */
    static class Station {
        long code;
        String name, routeId, routeName;
        double latitude, longitude;
        boolean supportVehicle;
    }

    /** A ferry: its code is a detection code (QR, beacon). */
    static class Vehicle {
        long code;
        String vehicleId, routeId, routeName;
    }

    /** BusStationV2 */
    static class BusStop {
        String stopCode, stopName;
        double latitude, longitude;
        Double distance;
    }

    /** PromotionV2 */
    static class Promotion {
        long id;
        String description, placementId;
        boolean isActive;
    }

    /** PassengerV2 */
    static class Passenger {
        transient long id;
        transient String passwordHash;
        String firstName, lastName, phoneCountryCode, phone, email, city, streetAddress, houseNumber, zip;
        String photoUrl, dateOfBirth, updatedAt;
        List<PassengerProfile> profiles = new ArrayList<>();
        String oneSignalPlayerId;
        transient List<PaymentMethod> paymentMethods = new ArrayList<>();
        transient List<Travel> travels = new ArrayList<>();
    }

    /** PassengerProfileV2 */
    static class PassengerProfile {
        long id, profileId, entityProfileId;
        String profileName;
        Map<String, String> status = new HashMap<>();
        Map<String, String> requestData = new HashMap<>();
        String validFrom, validUntil, createdAt, updatedAt;
    }

    /** PaymentMethodV2 */
    static class PaymentMethod {
        long id;
        String publicIdentifier;
        boolean isDefault;
        int paymentMethodTypeId;
        Map<String, String> issuer = new HashMap<>();
    }

    /** CarV2 */
    static class Car {
        long id, profileId;
        String photoUrl, licensePlate, profileName;
        transient String color, manufacturer;
        transient List<Long> passengerIds = new ArrayList<>();
    }

    /** PlanV2 */
    static class Ticket {
        long entityTicketId, ownerEntityId, ticketStoreId, remainingValue, buyingPassengerId, ticketPriceId, pricePaid;
        String ticketType, createdAt, ticketName, validFrom, validUntil, encryptedQrData, profileName, profileGroup;
        String zoneId, zoneName, zoneDescription;
        Map<String, String> status = new HashMap<>();
        transient long profileId, validFromMs, validUntilMs;
        transient int uses;
        transient StorePlan plan;
    }

    /** TravelHistoryV2 */
    static class Travel {
        String createdAt, stopName, routeShortName, planDescription, ticketName;
        boolean isTransfer;
    }

    /** ValidationV2 */
    static class Receipt {
        String ticketName, ticketType, routeName, boardingStopName, destinationStopZoneName, agencyName, agencyLogoUrl;
        String encryptedQrData, vehicleId, profileName, routeId, boardingStopId, tripId, entityType;
        long chargedAmount;
        Car car;
        Passenger passenger;
        String travelTime, lastStopTime, validityTime, uniqueId;
        Map<String, String> metaData = new HashMap<>();
    }

    // ---- request bodies (co.evmetec.network2.v2.requests)

    /** RegisterRequestSMS, RegisterRequestSSO and TokenRequest */
    static class LoginRequest { Params registrationParams, validationParams; }

    static class Params { String countryCode, phoneNumber, code, passengerEmail, passengerPassword, passengerFirstName, passengerLastName; }

    /** ValidationRequestBodyV2 */
    static class ValidationRequest {
        boolean autoBuy;
        String zoneName, boardingStationCode, cacheId;
        Boolean isSelfTravel;
        Integer bikes, detectionMethod;
        Long detectionId;
        List<BoardingEntity> boardingEntities;
        List<BoardingProfile> boardingProfiles;
    }

    static class BoardingEntity { long entityId; }

    static class BoardingProfile {
        long profileId;
        int count;
    }

    /** StoreBuyRequest and StoreMultiBuyRequest */
    static class BuyRequest {
        Long ticketPriceId;
        String validityStartDate;
        Boolean forMe;
        List<BuyItem> tickets;
    }

    static class BuyItem {
        long ticketPriceId;
        int amount;

        BuyItem(long ticketPriceId, int amount) {
            this.ticketPriceId = ticketPriceId;
            this.amount = amount;
        }
    }

    /** AddCarRequestBodyV2 */
    static class AddCarRequest { CarParams carParams; }

    static class CarParams {
        long profileId;
        String color, photoUrl, manufacturer, licensePlate;
    }

    /** CreatePaymentRequestBodyV2 (the fields checked here) */
    static class PaymentRequest { String email, firstName, lastName; }
}
