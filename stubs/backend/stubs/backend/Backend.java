// Stand-in for the app's v2 backend, which can't be had here: the in-memory state and the work
// behind each call of EvmeTecApiV2 / EvmeTecIApiV2 (logins, profiles, payment methods, vehicles,
// purchases, validations, history, stops). BackendStandIn routes the HTTP requests here; every
// method runs under BackendStandIn's lock on this object.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.Model.*;

final class Backend {
    private static final long MINUTE = 60_000L;
    private static final String DECLINED = "The payment provider declined the charge";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    final Map<Long, Passenger> passengers = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>(); // phone key -> {code, expiry ms}
    private final Map<Long, Car> cars = new LinkedHashMap<>();
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Long> paymentSessions = new HashMap<>(); // session id -> passenger id
    final Map<String, Psp> pspSessions = new HashMap<>();
    private final Map<String, AutoBuy> autoBuys = new HashMap<>();
    /** The payment provider's answer to every charge: unpaid (declined) unless a test sets it (BackendStandIn.setPaid). */
    boolean paid;

    /** A failed call; BackendStandIn answers it as an HOErrorResponse body (resultCode 3: no payment method). */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final int resultCode;
        final List<String> errors;

        ApiError(int http, int resultCode, String message, String... errors) {
            super(message);
            this.http = http;
            this.resultCode = resultCode;
            this.errors = new ArrayList<>(Arrays.asList(errors));
        }
    }

    /** EvmeTecResponseBodyV2 / V3 */
    static class Envelope {
        @com.google.gson.annotations.SerializedName("resultCode")
        int resultCode;
        Object data;
        Object payload;
        String message;
        List<String> errors;

        Envelope(Object data) {
            this.data = data;
        }
    }

    /** A payment waiting for its confirmation on the provider's page (url_to_psp). */
    static class Psp {
        String id;
        long passengerId, total, ownerId, startMs;
        AutoBuy autoBuy;       // a validation with auto-buy, finished by travel/complete_validation
        List<BuyItem> items;   // or a store purchase, made when the page confirms
        boolean forMe, confirmed;
    }

    /** Tickets a validation with auto_buy offered, kept under the cache_id it answered. */
    static class AutoBuy {
        String cacheId;
        long passengerId;
        ValidationRequest request;
        List<Object[]> items; // {StorePlan, TicketProfile, owner entity id}
    }

    /** A traveller or vehicle that a validation needs a ticket for. */
    private static class Need {
        long ownerId, profileId;
        String entityType, label;
        boolean self;
        Car car;
    }

    Backend(Catalog catalog) {
        this.catalog = catalog;
    }

    // ---------------------------------------------------------------- helpers

    /** The time base of all dates: System.currentTimeMillis, the clock the app's ThreeTen dates read too. */
    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long ms) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private long id() {
        return ++nextId;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Country code digits + number digits without leading zeros: "+49", "0151 234" -> 49151234. */
    static String phoneKey(String countryCode, String phone) {
        return digits(countryCode) + digits(phone).replaceFirst("^0+", "");
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, 1, what + " not found");
    }

    private static ApiError invalid(String message, String... errors) {
        return new ApiError(422, 1, message, errors);
    }

    private static void check(List<String> errors, String message) {
        if (!errors.isEmpty()) throw invalid(message, errors.toArray(new String[0]));
    }

    private static Map<String, String> status(String key, String name, String description) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put(key, name);
        s.put("description", description);
        return s;
    }

    Profile profile(long id) {
        for (Profile p : catalog.profiles) if (p.id == id) return p;
        return null;
    }

    /** {StorePlan, TicketProfile} of a ticket price, or null. */
    private Object[] price(long ticketPriceId) {
        for (StorePlan plan : catalog.storePlans) {
            for (TicketProfile tp : plan.ticketProfiles) if (tp.ticketPriceId == ticketPriceId) return new Object[]{plan, tp};
        }
        return null;
    }

    // ---------------------------------------------------------------- login

    String smsCode(String phoneKey) {
        String[] c = smsCodes.get(phoneKey);
        return c == null ? null : c[0];
    }

    Passenger passengerByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : passengers.get(id);
    }

    private Passenger passengerBy(String phoneKey, String email) {
        for (Passenger p : passengers.values()) {
            if (phoneKey != null && phoneKey.equals(phoneKey(p.phoneCountryCode, p.phone))) return p;
            if (email != null && p.email != null && p.email.equalsIgnoreCase(email.trim())) return p;
        }
        return null;
    }

    private Passenger newPassenger() {
        Passenger p = new Passenger();
        p.id = id();
        p.updatedAt = iso(now());
        passengers.put(p.id, p);
        return p;
    }

    /** POST passengers/sms: makes a code for the phone; no SMS can be sent, so it is printed. */
    Envelope registerSms(LoginRequest req) {
        Params r = req == null ? null : req.registrationParams;
        if (r == null || digits(r.countryCode).isEmpty() || digits(r.phoneNumber).replaceFirst("^0+", "").length() < 5) {
            throw invalid("Phone number not valid", "Enter the country code and the phone number");
        }
        String key = phoneKey(r.countryCode, r.phoneNumber);
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(key, new String[]{code, String.valueOf(now() + catalog.settings.smsCodeValidMinutes * MINUTE)});
        System.out.println("[backend stand-in] SMS code for +" + key + ": " + code);
        Envelope e = new Envelope(null);
        e.message = "A code was sent to +" + key;
        return e;
    }

    /** POST passengers/sso */
    Envelope registerSso(LoginRequest req) {
        Params r = req == null || req.registrationParams == null ? new Params() : req.registrationParams;
        List<String> errors = new ArrayList<>();
        if (r.passengerEmail == null || !EMAIL.matcher(r.passengerEmail.trim()).matches()) errors.add("E-mail address not valid");
        else if (passengerBy(null, r.passengerEmail) != null) errors.add("This e-mail address is already registered");
        if (r.passengerPassword == null || r.passengerPassword.length() < 6) errors.add("The password needs at least 6 characters");
        if (empty(r.passengerFirstName) || empty(r.passengerLastName)) errors.add("First and last name are required");
        check(errors, "Registration failed");
        Passenger p = newPassenger();
        p.email = r.passengerEmail.trim();
        p.passwordHash = hash(r.passengerPassword);
        p.firstName = r.passengerFirstName.trim();
        p.lastName = r.passengerLastName.trim();
        Envelope e = new Envelope(null);
        e.message = "Registered";
        return e;
    }

    /** POST token/{sms|sso}: checks the SMS code, or e-mail and password; answers a new token and the passenger. */
    Envelope token(String method, LoginRequest req) {
        Params v = req == null || req.validationParams == null ? new Params() : req.validationParams;
        Passenger p;
        if ("sms".equals(method)) {
            String key = phoneKey(v.countryCode, v.phoneNumber);
            String[] c = smsCodes.get(key);
            if (c == null || Long.parseLong(c[1]) < now() || !c[0].equals(v.code == null ? "" : v.code.trim())) {
                throw invalid("Login failed", "The code is wrong or has expired");
            }
            smsCodes.remove(key);
            p = passengerBy(key, null);
            if (p == null) {
                p = newPassenger();
                p.phoneCountryCode = "+" + digits(v.countryCode);
                p.phone = digits(v.phoneNumber).replaceFirst("^0+", "");
            }
        } else if ("sso".equals(method)) {
            p = v.passengerEmail == null ? null : passengerBy(null, v.passengerEmail);
            if (p == null || v.passengerPassword == null || !hash(v.passengerPassword).equals(p.passwordHash)) {
                throw invalid("Login failed", "E-mail address or password is wrong");
            }
        } else {
            throw notFound("Login method " + method);
        }
        String token = hex(20);
        tokens.put(token, p.id);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("token", token);
        t.put("passenger", p);
        return new Envelope(t);
    }

    // ---------------------------------------------------------------- passenger and profiles

    /** PUT passengers/me: the fields present in the body replace the stored ones. */
    Envelope updatePassenger(Passenger p, JsonObject body) {
        for (String f : new String[]{"first_name", "last_name", "email", "city", "street_address", "house_number", "zip",
                "photo_url", "one_signal_player_id", "date_of_birth"}) {
            JsonElement v = body.get(f);
            if (v != null && !v.isJsonNull()) setField(p, f, f.equals("date_of_birth") ? parseDate(v) : v.getAsString());
        }
        p.updatedAt = iso(now());
        return new Envelope(p);
    }

    /** yyyy-MM-dd, or the form the app's Gson writes a java.util.Date in (Gson reads it back). */
    private static String parseDate(JsonElement e) {
        try {
            return LocalDate.parse(e.getAsString().trim()).toString();
        } catch (Exception notIso) {
            try {
                return new Gson().fromJson(e, Date.class).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
            } catch (Exception ex) {
                throw invalid("Date not valid", e.getAsString());
            }
        }
    }

    private static void setField(Passenger p, String field, String value) {
        switch (field) {
            case "first_name": p.firstName = value; break;
            case "last_name": p.lastName = value; break;
            case "email": p.email = value; break;
            case "city": p.city = value; break;
            case "street_address": p.streetAddress = value; break;
            case "house_number": p.houseNumber = value; break;
            case "zip": p.zip = value; break;
            case "photo_url": p.photoUrl = value; break;
            case "one_signal_player_id": p.oneSignalPlayerId = value; break;
            case "date_of_birth": p.dateOfBirth = value; break;
            default: break;
        }
    }

    List<Profile> profiles(String entityType) {
        List<Profile> list = new ArrayList<>();
        for (Profile p : catalog.profiles) if (entityType == null || entityType.equals(p.entityType)) list.add(p);
        return list;
    }

    List<PassengerProfile> passengerProfiles(Passenger p, String status) {
        List<PassengerProfile> list = new ArrayList<>();
        for (PassengerProfile pp : p.profiles) if (status == null || status.equals(pp.status.get("name"))) list.add(pp);
        return list;
    }

    /** PUT passengers/me/profiles/{profileId}: a request for the profile, approved at once when it is auto-approved. */
    Envelope putProfile(Passenger p, long profileId, Map<String, String> params) {
        Profile prof = profile(profileId);
        if (prof == null) throw notFound("Profile " + profileId);
        if (!"Passenger".equals(prof.entityType) || !prof.isRequestable) throw invalid("The profile " + prof.name + " can't be requested");
        Map<String, String> data = new HashMap<>();
        List<String> errors = new ArrayList<>();
        for (Param param : prof.profileParameters) {
            String value = params == null ? null : params.get(param.fieldName);
            String regex = param.profileParameterType.validationRegex;
            if (empty(value)) {
                if (param.isMandatory) errors.add(param.description + " is required");
            } else if (regex != null && !value.trim().matches(regex.substring(regex.indexOf('/') + 1, regex.lastIndexOf('/')))) {
                errors.add(param.description + " is not valid");
            } else {
                data.put(param.fieldName, value.trim());
            }
        }
        check(errors, "Profile request not valid");
        PassengerProfile pp = null;
        for (PassengerProfile x : p.profiles) if (x.profileId == profileId) pp = x;
        if (pp == null) {
            pp = new PassengerProfile();
            pp.id = pp.entityProfileId = id();
            pp.profileId = prof.id;
            pp.profileName = prof.name;
            pp.createdAt = iso(now());
            p.profiles.add(pp);
        }
        pp.requestData = data;
        pp.updatedAt = p.updatedAt = iso(now());
        if (prof.isAutoApprove) {
            decide(p, pp, true);
        } else {
            pp.status = status("name", "pending", "Waiting for approval");
            pp.validFrom = pp.validUntil = null;
        }
        return new Envelope(pp);
    }

    /**
     * Approves a profile request (its data goes into the passenger record, its tickets waiting for it
     * start) or rejects it (those tickets are canceled).
     */
    void decide(Passenger p, PassengerProfile pp, boolean approve) {
        long now = now();
        Profile prof = profile(pp.profileId);
        pp.updatedAt = p.updatedAt = iso(now);
        if (approve) {
            pp.status = status("name", "approved", "Approved");
            pp.validFrom = iso(now);
            pp.validUntil = prof.approvalValidDays > 0 ? iso(now + prof.approvalValidDays * 1440 * MINUTE) : null;
            for (Map.Entry<String, String> e : pp.requestData.entrySet()) setField(p, e.getKey(), e.getValue());
        } else {
            pp.status = status("name", "rejected", "The documents were not accepted");
        }
        for (Ticket t : tickets.values()) {
            if (t.ownerEntityId != p.id || t.profileId != pp.profileId || !isPending(t)) continue;
            if (approve) activate(t, Math.max(now, t.validFromMs));
            else t.status = status("internal_name", "canceled", "Canceled");
        }
    }

    /** DELETE passengers/me/profiles/{profileId}: drops the passenger's request for that profile, as PUT names it. */
    Envelope deleteProfile(Passenger p, long id) {
        for (Iterator<PassengerProfile> it = p.profiles.iterator(); it.hasNext(); ) {
            PassengerProfile pp = it.next();
            if (pp.profileId != id) continue;
            if ("approved".equals(pp.status.get("name"))) throw invalid("An approved profile can't be deleted");
            it.remove();
            p.updatedAt = iso(now());
            return new Envelope(p.profiles);
        }
        throw notFound("Profile request " + id);
    }

    // ---------------------------------------------------------------- payment methods

    /** POST passengers/me/payment_methods: opens a session of the payment page (WebPages). */
    String createPaymentSession(Passenger p, PaymentRequest body) {
        if (body != null) {
            List<String> errors = new ArrayList<>();
            if (empty(body.firstName) || empty(body.lastName)) errors.add("First and last name are required");
            if (body.email == null || !EMAIL.matcher(body.email.trim()).matches()) errors.add("E-mail address not valid");
            check(errors, "Payment method data not valid");
            if (p.email == null) p.email = body.email.trim();
        }
        String id = hex(12);
        paymentSessions.put(id, p.id);
        return id;
    }

    /** The payment page's form: records the card (saving it charges nothing). Returns an error text, or null when saved. */
    String submitCard(String sessionId, String number) {
        Long passengerId = paymentSessions.get(sessionId);
        if (passengerId == null) return "This payment page has expired";
        String n = digits(number);
        if (n.length() < 4) return "Enter the card number";
        paymentSessions.remove(sessionId);
        Passenger p = passengers.get(passengerId);
        PaymentMethod pm = new PaymentMethod();
        pm.id = id();
        pm.publicIdentifier = "**** " + n.substring(n.length() - 4);
        pm.paymentMethodTypeId = 1;
        pm.issuer.put("internal_name", "unknown");
        pm.isDefault = defaultPaymentMethod(p) == null;
        p.paymentMethods.add(pm);
        return null;
    }

    static PaymentMethod defaultPaymentMethod(Passenger p) {
        for (PaymentMethod pm : p.paymentMethods) if (pm.isDefault) return pm;
        return null;
    }

    /** PUT (make default) or DELETE passengers/me/payment_methods/{id} */
    Envelope changePaymentMethod(Passenger p, long id, boolean delete) {
        PaymentMethod chosen = null;
        for (PaymentMethod pm : p.paymentMethods) if (pm.id == id) chosen = pm;
        if (chosen == null) throw notFound("Payment method " + id);
        if (delete) {
            p.paymentMethods.remove(chosen);
            if (chosen.isDefault && !p.paymentMethods.isEmpty()) p.paymentMethods.get(0).isDefault = true;
        } else {
            for (PaymentMethod pm : p.paymentMethods) pm.isDefault = pm == chosen;
        }
        return new Envelope(p.paymentMethods);
    }

    private static void requirePayment(Passenger p) {
        if (defaultPaymentMethod(p) == null) throw new ApiError(400, 3, "No default payment method", "Add a payment method first");
    }

    /** A charge of the default card: the provider declines it unless payments are set to paid. */
    private void charge() {
        if (!paid) throw new ApiError(402, 1, "Payment declined", DECLINED);
    }

    // ---------------------------------------------------------------- vehicles

    List<Car> cars(Passenger p) {
        List<Car> list = new ArrayList<>();
        for (Car c : cars.values()) if (c.passengerIds.contains(p.id)) list.add(c);
        return list;
    }

    private static String plate(String s) {
        return s == null ? "" : s.trim().toUpperCase().replaceAll("\\s+", "");
    }

    Car carByPlate(String licensePlate) {
        for (Car c : cars.values()) if (c.licensePlate.equals(plate(licensePlate))) return c;
        throw notFound("Vehicle with plate " + licensePlate);
    }

    /** POST cars: registers a vehicle and connects it to the passenger. */
    Car addCar(Passenger p, AddCarRequest req) {
        CarParams c = req == null || req.carParams == null ? new CarParams() : req.carParams;
        Profile prof = profile(c.profileId);
        List<String> errors = new ArrayList<>();
        if (!plate(c.licensePlate).matches("[A-Z0-9-]{2,12}")) errors.add("The license plate is not valid");
        for (Car other : cars.values()) {
            if (other.licensePlate.equals(plate(c.licensePlate))) errors.add("This vehicle is already registered: search its plate to connect it");
        }
        if (prof == null || "Passenger".equals(prof.entityType)) errors.add("Choose a vehicle type");
        if (empty(c.photoUrl)) errors.add("A photo of the vehicle is required");
        check(errors, "Vehicle not added");
        Car car = new Car();
        car.id = id();
        car.licensePlate = plate(c.licensePlate);
        car.profileId = prof.id;
        car.profileName = prof.name;
        car.photoUrl = c.photoUrl;
        car.color = c.color;
        car.manufacturer = c.manufacturer;
        car.passengerIds.add(p.id);
        cars.put(car.id, car);
        return car;
    }

    /** POST cars/{id}/passengers/me (connect: true) and DELETE passengers/me/cars/{id} */
    Car connectCar(Passenger p, long carId, boolean connect) {
        Car car = cars.get(carId);
        if (car == null || (!connect && !car.passengerIds.contains(p.id))) throw notFound("Vehicle " + carId);
        car.passengerIds.remove(p.id);
        if (connect) car.passengerIds.add(p.id);
        return car;
    }

    private Car ownCar(Passenger p, long carId) {
        Car car = cars.get(carId);
        if (car == null || !car.passengerIds.contains(p.id)) throw notFound("Vehicle " + carId);
        return car;
    }

    // ---------------------------------------------------------------- store and tickets

    List<StorePlan> storePlans(boolean availableOnly) {
        List<StorePlan> list = new ArrayList<>();
        for (StorePlan plan : catalog.storePlans) if (!availableOnly || plan.isAvailable) list.add(plan);
        return list;
    }

    /**
     * POST entities/{me|car id}/entity_tickets in the single (ticket_price_id) or multi (tickets) form.
     * Costs above settings.pin_code_above wait for the payment page (payload url_to_psp).
     */
    Envelope buy(Passenger p, Long entityId, BuyRequest req, String baseUrl) {
        if (req == null || (req.tickets == null && req.ticketPriceId == null)) throw invalid("No ticket chosen");
        List<BuyItem> items = req.tickets != null ? req.tickets : Arrays.asList(new BuyItem(req.ticketPriceId, 1));
        Car car = entityId == null ? null : ownCar(p, entityId);
        long total = 0;
        for (BuyItem item : items) {
            Object[] pr = price(item.ticketPriceId);
            if (pr == null) throw notFound("Ticket price " + item.ticketPriceId);
            StorePlan plan = (StorePlan) pr[0];
            TicketProfile tp = (TicketProfile) pr[1];
            if (!plan.isAvailable || !plan.isCurrentlySold) throw invalid("Not sold", plan.name + " is not sold at the moment");
            if (item.amount < 1 || item.amount > 20) throw invalid("Amount not valid", "Buy between 1 and 20 tickets");
            if (car != null && (!"Car".equals(plan.entityType) || tp.profileId != car.profileId)) {
                throw invalid("The ticket doesn't fit the vehicle", plan.name + " (" + tp.profileName + ") is not for a " + car.profileName);
            }
            if (car == null && "Car".equals(plan.entityType)) throw invalid("Choose a vehicle", plan.name + " is bought for a vehicle");
            total += tp.profilePrice * item.amount;
        }
        if (items.isEmpty()) throw invalid("No ticket chosen");
        requirePayment(p);
        long start = now();
        if (!empty(req.validityStartDate)) {
            try {
                start = Math.max(start, LocalDate.parse(req.validityStartDate.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            } catch (Exception e) {
                throw invalid("Start date not valid", req.validityStartDate);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Envelope env = new Envelope(data);
        long owner = car == null ? p.id : car.id;
        boolean forMe = req.forMe == null || req.forMe;
        if (total > catalog.settings.pinCodeAbove) {
            Psp psp = newPsp(p, total);
            psp.ownerId = owner;
            psp.items = items;
            psp.startMs = start;
            psp.forMe = forMe;
            data.put("tickets", new ArrayList<>());
            env.payload = pspPayload(baseUrl, psp);
        } else {
            charge();
            data.put("tickets", createTickets(p, owner, items, start, forMe));
        }
        return env;
    }

    private Psp newPsp(Passenger p, long total) {
        Psp psp = new Psp();
        psp.id = hex(12);
        psp.passengerId = p.id;
        psp.total = total;
        pspSessions.put(psp.id, psp);
        return psp;
    }

    private static Map<String, Object> pspPayload(String baseUrl, Psp psp) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("url_to_psp", baseUrl + "psp/" + psp.id);
        return payload;
    }

    /** The provider's page: Pay charges the default card. Returns an error text (declined) or null. */
    String confirmPsp(String id) {
        Psp psp = pspSessions.get(id);
        if (psp == null) return "This payment has expired";
        Passenger p = passengers.get(psp.passengerId);
        if (defaultPaymentMethod(p) == null) return "No default payment method";
        if (!paid) return DECLINED;
        psp.confirmed = true;
        if (psp.items != null) {
            pspSessions.remove(id);
            createTickets(p, psp.ownerId, psp.items, psp.startMs, psp.forMe);
        }
        return null;
    }

    private List<Ticket> createTickets(Passenger p, long owner, List<BuyItem> items, long startMs, boolean forMe) {
        List<Ticket> bought = new ArrayList<>();
        for (BuyItem item : items) {
            Object[] pr = price(item.ticketPriceId);
            for (int i = 0; i < item.amount; i++) bought.add(createTicket(p, owner, (StorePlan) pr[0], (TicketProfile) pr[1], startMs, forMe));
        }
        return bought;
    }

    /** A ticket bought for the passenger's own profile waits (pending_approval) while that profile's request is pending. */
    private Ticket createTicket(Passenger p, long owner, StorePlan plan, TicketProfile tp, long startMs, boolean forMe) {
        Ticket t = new Ticket();
        t.entityTicketId = id();
        t.ownerEntityId = owner;
        t.ticketStoreId = plan.ticketStoreId;
        t.ticketType = plan.ticketType;
        t.createdAt = iso(now());
        t.buyingPassengerId = p.id;
        t.ticketName = plan.name;
        t.ticketPriceId = tp.ticketPriceId;
        t.profileId = tp.profileId;
        t.profileName = tp.profileName;
        t.profileGroup = tp.profileGroup;
        t.zoneId = plan.zoneId;
        t.zoneName = plan.zoneName;
        t.zoneDescription = plan.zoneDescription;
        t.pricePaid = tp.profilePrice;
        t.plan = plan;
        t.validFromMs = startMs;
        boolean pending = false;
        for (PassengerProfile pp : p.profiles) {
            pending |= forMe && owner == p.id && pp.profileId == tp.profileId && "pending".equals(pp.status.get("name"));
        }
        if (pending) t.status = status("internal_name", "pending_approval", "Waiting for the profile approval");
        else activate(t, startMs);
        tickets.put(t.entityTicketId, t);
        return t;
    }

    /** Validity: time-based plans last validity_minutes from the start, punch cards punch_ticket_valid_days. */
    private void activate(Ticket t, long startMs) {
        boolean timeBased = "time_based".equals(t.ticketType);
        t.status = timeBased ? status("internal_name", "activated", "Active") : status("internal_name", "available", "Available");
        t.remainingValue = timeBased ? 0 : t.plan.punchesCount;
        t.validFromMs = startMs;
        t.validUntilMs = startMs + (timeBased ? t.plan.validityMinutes : catalog.settings.punchTicketValidDays * 1440L) * MINUTE;
        t.validFrom = iso(t.validFromMs);
        t.validUntil = iso(t.validUntilMs);
        t.encryptedQrData = "T" + hex(16);
    }

    private static boolean isPending(Ticket t) {
        return "pending_approval".equals(t.status.get("internal_name"));
    }

    private static boolean usable(Ticket t, long now) {
        String s = t.status.get("internal_name");
        return ("activated".equals(s) || "available".equals(s)) && t.validFromMs <= now && now < t.validUntilMs
                && ("time_based".equals(t.ticketType) || t.remainingValue > 0);
    }

    /** GET passengers/me/entity_tickets: newest first, with the connected vehicles' tickets when asked. */
    List<Ticket> plans(Passenger p, boolean withCars) {
        Set<Long> owners = new HashSet<>();
        owners.add(p.id);
        if (withCars) for (Car c : cars(p)) owners.add(c.id);
        List<Ticket> list = new ArrayList<>();
        for (Ticket t : tickets.values()) if (owners.contains(t.ownerEntityId)) list.add(0, t);
        return list;
    }

    Ticket plan(Passenger p, long id) {
        for (Ticket t : plans(p, true)) if (t.entityTicketId == id) return t;
        throw notFound("Ticket " + id);
    }

    // ---------------------------------------------------------------- validation

    /**
     * POST travel / simple_travel: a usable ticket for each traveller (self, boarding_profiles, bikes,
     * boarding_entities) is used and the receipts answered; if one is missing: resultCode 2, or with
     * auto_buy an offer (payload confirm_auto_buy) that a second call with its cache_id buys and validates.
     */
    Envelope validate(Passenger p, ValidationRequest req, String baseUrl) {
        if (req == null) throw invalid("Validation data missing");
        if (req.cacheId != null) {
            AutoBuy ab = autoBuys.remove(req.cacheId);
            if (ab == null || ab.passengerId != p.id) throw invalid("This offer has expired", "Start the validation again");
            requirePayment(p);
            long total = 0;
            for (Object[] item : ab.items) total += ((TicketProfile) item[1]).profilePrice;
            if (total <= catalog.settings.pinCodeAbove) {
                charge();
                return buyAndValidate(p, ab);
            }
            Psp psp = newPsp(p, total);
            psp.autoBuy = ab;
            Envelope env = new Envelope(null);
            env.payload = pspPayload(baseUrl, psp);
            return env;
        }
        String[] place = place(req);
        List<Need> needs = needs(p, req);
        Map<Need, Ticket> picked = match(needs, place[0]);
        if (picked.size() == needs.size()) return new Envelope(consume(p, picked, place, new HashSet<Long>()));
        List<Need> missing = new ArrayList<>(needs);
        missing.removeAll(picked.keySet());
        List<Object[]> offer = req.autoBuy ? offer(missing, place[0]) : null;
        if (offer == null) {
            Envelope env = new Envelope(null);
            env.resultCode = 2;
            env.message = "Not enough tickets";
            env.errors = new ArrayList<>();
            for (Need n : missing) env.errors.add("No valid ticket for " + n.label + ".");
            return env;
        }
        requirePayment(p);
        AutoBuy ab = new AutoBuy();
        ab.cacheId = hex(12);
        ab.passengerId = p.id;
        ab.request = req;
        ab.items = offer;
        autoBuys.put(ab.cacheId, ab);
        Envelope env = new Envelope(null);
        env.payload = offerPayload(ab);
        return env;
    }

    /** POST travel/complete_validation: the validation whose payment the provider's page confirmed. */
    Envelope completeValidation(Passenger p) {
        for (Iterator<Psp> it = pspSessions.values().iterator(); it.hasNext(); ) {
            Psp psp = it.next();
            if (psp.passengerId == p.id && psp.autoBuy != null && psp.confirmed) {
                it.remove();
                return buyAndValidate(p, psp.autoBuy);
            }
        }
        throw invalid("No confirmed payment waits for a validation");
    }

    private Envelope buyAndValidate(Passenger p, AutoBuy ab) {
        Set<Long> fresh = new HashSet<>();
        for (Object[] item : ab.items) {
            fresh.add(createTicket(p, (Long) item[2], (StorePlan) item[0], (TicketProfile) item[1], now(), false).entityTicketId);
        }
        String[] place = place(ab.request);
        List<Need> needs = needs(p, ab.request);
        Map<Need, Ticket> picked = match(needs, place[0]);
        if (picked.size() < needs.size()) throw invalid("The bought tickets can't be used for this ride");
        return new Envelope(consume(p, picked, place, fresh));
    }

    private Map<String, Object> offerPayload(AutoBuy ab) {
        Map<Long, Map<String, Object>> lines = new LinkedHashMap<>();
        long total = 0;
        for (Object[] item : ab.items) {
            StorePlan plan = (StorePlan) item[0];
            TicketProfile tp = (TicketProfile) item[1];
            boolean timeBased = "time_based".equals(plan.ticketType);
            total += tp.profilePrice;
            Map<String, Object> line = lines.get(tp.ticketPriceId);
            if (line == null) {
                line = new LinkedHashMap<>();
                line.put("ticket_name", plan.name + " (" + tp.profileName + ")");
                line.put("price", tp.profilePrice);
                line.put("amount", "0");
                line.put("ticket_price_id", String.valueOf(tp.ticketPriceId));
                line.put("remaining", String.valueOf(timeBased ? 0 : plan.punchesCount - 1));
                line.put("valid_until", iso(now() + (timeBased ? plan.validityMinutes : catalog.settings.punchTicketValidDays * 1440L) * MINUTE));
                line.put("ticket_type", plan.ticketType);
                lines.put(tp.ticketPriceId, line);
            }
            line.put("amount", String.valueOf(Integer.parseInt((String) line.get("amount")) + 1));
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("total_cost", total);
        totals.put("total_amount", ab.items.size());
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("cache_id", ab.cacheId);
        confirm.put("totals", totals);
        confirm.put("tickets", new ArrayList<>(lines.values()));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("confirm_auto_buy", confirm);
        return payload;
    }

    /** {ride, stop name, stop id, route id, route name, vehicle id}: bus stop + zone, or a pier's / ferry's detection code. */
    private String[] place(ValidationRequest req) {
        if (req.boardingStationCode != null) {
            if (empty(req.zoneName)) throw invalid("Choose the zone of the ride");
            for (BusStop s : catalog.busStops) {
                if (s.stopCode.equals(req.boardingStationCode)) {
                    return new String[]{req.zoneName, s.stopName, s.stopCode, "BUS-" + req.zoneName, "Bus " + req.zoneName, null};
                }
            }
            throw invalid("Unknown bus stop", req.boardingStationCode);
        }
        if (req.detectionId == null) throw invalid("No vehicle or station detected");
        for (Station s : catalog.stations) {
            if (s.code == req.detectionId) return new String[]{"ferry", s.name, String.valueOf(s.code), s.routeId, s.routeName, null};
        }
        for (Vehicle v : catalog.vehicles) {
            if (v.code == req.detectionId) return new String[]{"ferry", v.vehicleId, String.valueOf(v.code), v.routeId, v.routeName, v.vehicleId};
        }
        throw invalid("Unknown vehicle or station", "Code " + req.detectionId + " is not known");
    }

    private List<Need> needs(Passenger p, ValidationRequest req) {
        List<Need> needs = new ArrayList<>();
        for (BoardingProfile bp : req.boardingProfiles == null ? new ArrayList<BoardingProfile>() : req.boardingProfiles) {
            Profile prof = profile(bp.profileId);
            if (prof == null) throw notFound("Profile " + bp.profileId);
            for (int i = 0; i < bp.count; i++) needs.add(need(p.id, prof.id, prof.entityType, prof.name));
        }
        for (BoardingEntity be : req.boardingEntities == null ? new ArrayList<BoardingEntity>() : req.boardingEntities) {
            Car car = ownCar(p, be.entityId);
            Need n = need(car.id, car.profileId, "Car", car.licensePlate);
            n.car = car;
            needs.add(n);
        }
        for (int i = 0; req.bikes != null && i < req.bikes; i++) needs.add(need(p.id, 0, "Bike", "a bicycle"));
        if (req.isSelfTravel == null || req.isSelfTravel) {
            PassengerProfile approved = null;
            for (PassengerProfile pp : p.profiles) if (approved == null && "approved".equals(pp.status.get("name"))) approved = pp;
            Need self = need(p.id, approved == null ? 0 : approved.profileId, "Passenger",
                    approved == null ? "you" : "you (" + approved.profileName + ")");
            self.self = true;
            needs.add(self); // last, so a ticket of any profile can't take one that a named profile needs
        }
        if (needs.isEmpty()) throw invalid("Nobody to validate");
        return needs;
    }

    private static Need need(long owner, long profileId, String entityType, String label) {
        Need n = new Need();
        n.ownerId = owner;
        n.profileId = profileId;
        n.entityType = entityType;
        n.label = label;
        return n;
    }

    /** A usable ticket per need: time-based ones first (no punch spent), then the one that ends soonest. */
    private Map<Need, Ticket> match(List<Need> needs, String ride) {
        List<Ticket> candidates = new ArrayList<>();
        for (Ticket t : tickets.values()) if (usable(t, now()) && t.plan.rides.contains(ride)) candidates.add(t);
        candidates.sort(Comparator.comparing((Ticket t) -> !"time_based".equals(t.ticketType)).thenComparingLong(t -> t.validUntilMs));
        Map<Need, Ticket> picked = new LinkedHashMap<>();
        for (Need n : needs) {
            for (Ticket t : candidates) {
                if (t.ownerEntityId == n.ownerId && n.entityType.equals(t.plan.entityType)
                        && (n.profileId == 0 || n.profileId == t.profileId) && !picked.containsValue(t)) {
                    picked.put(n, t);
                    break;
                }
            }
        }
        return picked;
    }

    /** The cheapest auto_buy ticket for each missing need, or null when one can't be bought. */
    private List<Object[]> offer(List<Need> missing, String ride) {
        long autoApproved = 0;
        for (Profile prof : catalog.profiles) if (autoApproved == 0 && "Passenger".equals(prof.entityType) && prof.isAutoApprove) autoApproved = prof.id;
        List<Object[]> offer = new ArrayList<>();
        for (Need n : missing) {
            long profileId = n.profileId == 0 && "Passenger".equals(n.entityType) ? autoApproved : n.profileId;
            Object[] best = null;
            for (StorePlan plan : catalog.storePlans) {
                if (!plan.autoBuy || !plan.isAvailable || !plan.rides.contains(ride) || !n.entityType.equals(plan.entityType)) continue;
                for (TicketProfile tp : plan.ticketProfiles) {
                    if ((profileId == 0 || tp.profileId == profileId) && (best == null || tp.profilePrice < ((TicketProfile) best[1]).profilePrice)) {
                        best = new Object[]{plan, tp, n.ownerId};
                    }
                }
            }
            if (best == null) return null;
            offer.add(best);
        }
        return offer;
    }

    /** Uses the picked tickets, records the travels and answers the receipts (ValidationV2). */
    private List<Receipt> consume(Passenger p, Map<Need, Ticket> picked, String[] place, Set<Long> fresh) {
        long now = now();
        int receiptMinutes = catalog.settings.receiptValidMinutes;
        List<Receipt> receipts = new ArrayList<>();
        for (Map.Entry<Need, Ticket> e : picked.entrySet()) {
            Need n = e.getKey();
            Ticket t = e.getValue();
            boolean timeBased = "time_based".equals(t.ticketType);
            Travel travel = new Travel();
            travel.createdAt = iso(now);
            travel.stopName = place[1];
            travel.routeShortName = place[3];
            travel.planDescription = t.ticketName + " (" + t.profileName + ")";
            travel.ticketName = t.ticketName;
            travel.isTransfer = timeBased && t.uses > 0;
            p.travels.add(0, travel);
            t.uses++;
            if (!timeBased) t.remainingValue--;
            Receipt r = new Receipt();
            r.uniqueId = UUID.randomUUID().toString();
            r.ticketName = t.ticketName;
            r.ticketType = t.ticketType;
            r.routeName = place[4];
            r.routeId = place[3];
            r.boardingStopName = place[1];
            r.boardingStopId = place[2];
            r.vehicleId = place[5];
            r.tripId = place[3] + "-" + now / (30 * MINUTE);
            r.destinationStopZoneName = t.zoneName;
            r.agencyName = t.plan.agency != null ? t.plan.agency : catalog.settings.agencyName;
            r.agencyLogoUrl = catalog.settings.agencyLogoUrl;
            r.profileName = t.profileName;
            r.entityType = n.entityType;
            r.chargedAmount = fresh.contains(t.entityTicketId) ? t.pricePaid : 0;
            r.car = n.car;
            r.passenger = n.self ? p : null;
            r.travelTime = iso(now);
            r.lastStopTime = iso(now + receiptMinutes * MINUTE);
            r.validityTime = iso(timeBased ? Math.min(t.validUntilMs, now + receiptMinutes * MINUTE) : now + receiptMinutes * MINUTE);
            r.encryptedQrData = "V" + hex(16);
            r.metaData.put("entity_ticket_id", String.valueOf(t.entityTicketId));
            r.metaData.put("remaining_value", String.valueOf(t.remainingValue));
            receipts.add(r);
        }
        return receipts;
    }

    // ---------------------------------------------------------------- stops

    /** GET stops: the bus stops nearest the position, with their distance in metres (all, by name, without one). */
    List<BusStop> busStops(Double lat, Double lon) {
        List<BusStop> list = new ArrayList<>();
        for (BusStop s : catalog.busStops) {
            BusStop c = new BusStop();
            c.stopCode = s.stopCode;
            c.stopName = s.stopName;
            c.latitude = s.latitude;
            c.longitude = s.longitude;
            c.distance = lat == null || lon == null ? 0.0 : (double) Math.round(meters(lat, lon, s.latitude, s.longitude));
            list.add(c);
        }
        if (lat == null || lon == null) {
            list.sort(Comparator.comparing((BusStop s) -> s.stopName));
            return list;
        }
        list.sort(Comparator.comparingDouble((BusStop s) -> s.distance));
        return new ArrayList<>(list.subList(0, Math.min(list.size(), catalog.settings.busStopsLimit)));
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
