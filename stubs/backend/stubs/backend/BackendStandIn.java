// Stand-in for the app's v2 backend, which can't be had here: an in-process HTTP server on
// 127.0.0.1 (default port 18765, the manifest's @string/server_url) answering the calls of
// co.evmetec.network2.v2.EvmeTecIApiV2 and EvmeTecApiV2 from in-memory state (Backend) and the
// catalog stubs/data/backend-catalog.json, plus the payment pages (WebPages). start() also starts
// AwsStandIn (S3 and Cognito for FileUploader). This class is the API for tests and the start command.
package stubs.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.Model.*;

public final class BackendStandIn {
    public static final int DEFAULT_PORT = 18765;
    public static final int DEFAULT_AWS_PORT = 18766;

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();
    private final Backend backend;
    private final WebPages pages;
    private final HttpServer server;
    private final AwsStandIn aws;

    /** An answer of the router: JSON, HTML or a redirect. */
    static final class Reply {
        final int status;
        final String contentType, body, location;

        Reply(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        static Reply redirect(String location) {
            return new Reply(302, "text/plain", "", location);
        }
    }

    private BackendStandIn(int port, int awsPort) throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend-catalog.json")) {
            if (in == null) throw new IOException("backend-catalog.json is not on the class path (stubs/data)");
            backend = new Backend(gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalog.class));
        }
        pages = new WebPages(backend);
        server = bind(port);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        aws = AwsStandIn.start(awsPort);
    }

    /** Waits up to a minute for the port while another run still holds it. */
    private static HttpServer bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            } catch (BindException e) {
                if (attempt >= 60) throw e;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** Starts on the ports of the system properties stubs.backend.port / stubs.aws.port, else 18765 / the port after it. */
    public static BackendStandIn start() throws IOException {
        int port = Integer.getInteger("stubs.backend.port", DEFAULT_PORT);
        return start(port, Integer.getInteger("stubs.aws.port", port + 1));
    }

    public static BackendStandIn start(int port, int awsPort) throws IOException {
        BackendStandIn s = new BackendStandIn(port, awsPort);
        System.out.println("[backend stand-in] listening on " + s.baseUrl() + ", S3/Cognito on " + s.aws.endpoint());
        return s;
    }

    public void stop() {
        server.stop(0);
        aws.stop();
    }

    /** e.g. http://localhost:18765/ */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public AwsStandIn aws() {
        return aws;
    }

    /**
     * The payment provider's answer to every charge (store purchases, auto-buy, the url_to_psp page):
     * off, the default, declines them. Only tests turn it on; saving a card charges nothing.
     */
    public void setPaid(boolean paid) {
        synchronized (backend) {
            backend.paid = paid;
        }
    }

    /** The SMS code last sent to the phone (what the user would read in the SMS), or null. */
    public String smsCode(String countryCode, String phoneNumber) {
        synchronized (backend) {
            return backend.smsCode(Backend.phoneKey(countryCode, phoneNumber));
        }
    }

    /** Logs in as passengers/sms + token/sms with the right code do: makes the passenger if new, returns a new token. */
    public String login(String countryCode, String phoneNumber) {
        String phone = "\"country_code\":\"" + countryCode + "\",\"phone_number\":\"" + phoneNumber + "\"";
        call(null, "POST", "passengers/sms", "{\"registration_params\":{" + phone + "}}");
        String code = smsCode(countryCode, phoneNumber);
        return call(null, "POST", "token/sms", "{\"validation_params\":{" + phone + ",\"code\":\"" + code + "\"}}")
                .getAsJsonObject("data").get("token").getAsString();
    }

    /** The back office approves or rejects the passenger's pending request for the profile. */
    public void decideProfile(String token, long profileId, boolean approve) {
        synchronized (backend) {
            Passenger p = backend.passengerByToken(token);
            for (PassengerProfile pp : p == null ? new java.util.ArrayList<PassengerProfile>() : p.profiles) {
                if (pp.profileId == profileId) {
                    backend.decide(p, pp, approve);
                    return;
                }
            }
        }
        throw new IllegalStateException("No request for profile " + profileId);
    }

    /**
     * Runs one API call in process as the app would send it (path without the leading slash, with its
     * query, e.g. "passengers/me/entity_tickets?with_cars=true") and returns the JSON answer; throws
     * IllegalStateException with the status and body when the answer is not 2xx.
     */
    public JsonObject call(String token, String method, String pathAndQuery, String jsonBody) {
        String[] pq = pathAndQuery.split("\\?", 2);
        Reply r = dispatch(method, pq[0], parseQuery(pq.length > 1 ? pq[1] : null), jsonBody == null ? "" : jsonBody,
                token == null ? null : "Token " + token, baseUrl());
        if (r.status / 100 != 2) throw new IllegalStateException("HTTP " + r.status + ": " + r.body);
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    /**
     * Submits a form of the stand-in's web pages (the payment page's card form, the payment
     * confirmation's Pay button) as the WebView would; returns the URL it redirects to, or null
     * when the page shows an error instead.
     */
    public static String submitForm(String pageUrl, Map<String, String> fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(WebPages.encode(e.getKey())).append('=').append(WebPages.encode(e.getValue()));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
        c.disconnect();
        return location;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            r = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath().replaceFirst("^/+", ""),
                    parseQuery(ex.getRequestURI().getRawQuery()), new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                    ex.getRequestHeaders().getFirst("Authorization"), host == null ? baseUrl() : "http://" + host + "/");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, 1, "Server error", new java.util.ArrayList<String>());
        }
        byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o), null);
    }

    /** HOErrorResponse */
    private Reply error(int status, int resultCode, String message, List<String> errors) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("resultCode", resultCode);
        e.put("message", message);
        e.put("errors", errors);
        return json(status, e);
    }

    private <T> T body(String body, Class<T> type) {
        return body.trim().isEmpty() ? null : gson.fromJson(body, type);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Reply dispatch(String method, String path, Map<String, String> query, String body, String auth, String baseUrl) {
        synchronized (backend) {
            try {
                if (WebPages.handles(path)) return pages.handle(method, path, "POST".equals(method) ? parseQuery(body) : query, baseUrl);
                Matcher m = match("token/(\\w+)", path);
                if ("POST".equals(method) && m != null) return json(200, backend.token(m.group(1), body(body, LoginRequest.class)));
                if ("POST passengers/sms".equals(method + " " + path)) return json(200, backend.registerSms(body(body, LoginRequest.class)));
                if ("POST passengers/sso".equals(method + " " + path)) return json(200, backend.registerSso(body(body, LoginRequest.class)));
                // the stations list file the app reads from its stations URL (co.evmetec.v2.stationsURL), no token
                if ("GET lubeck_stations.json".equals(method + " " + path)) return json(200, backend.catalog.stations);
                Passenger p = auth != null && auth.startsWith("Token ") ? backend.passengerByToken(auth.substring(6).trim()) : null;
                if (p == null) return error(401, 2, "Unauthorized", new java.util.ArrayList<String>());
                return json(200, route(p, method, path, query, body, baseUrl));
            } catch (Backend.ApiError e) {
                return error(e.http, e.resultCode, e.getMessage(), e.errors);
            } catch (JsonParseException | NumberFormatException e) {
                return error(400, 1, "Request not valid", java.util.Collections.singletonList(String.valueOf(e.getMessage())));
            }
        }
    }

    /** The EvmeTecApiV2 calls; each needs the passenger's token. */
    private Backend.Envelope route(Passenger p, String method, String path, Map<String, String> q, String body, String baseUrl) {
        switch (method + " " + path) {
            case "GET passengers/me":
                return new Backend.Envelope(p);
            case "PUT passengers/me":
                return backend.updatePassenger(p, JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject());
            case "GET passengers/me/cars":
                return new Backend.Envelope(backend.cars(p));
            case "GET passengers/me/entity_tickets":
                return new Backend.Envelope(backend.plans(p, "true".equals(q.get("with_cars"))));
            case "GET passengers/me/payment_methods":
                return new Backend.Envelope(p.paymentMethods);
            case "POST passengers/me/payment_methods": {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("redirect_url", baseUrl + "payment_page/" + backend.createPaymentSession(p, body(body, PaymentRequest.class)));
                return new Backend.Envelope(data);
            }
            case "GET passengers/me/history":
                return new Backend.Envelope(p.travels);
            case "GET passengers/me/profiles":
                return new Backend.Envelope(backend.passengerProfiles(p, q.get("status")));
            case "POST cars":
                return new Backend.Envelope(backend.addCar(p, body(body, AddCarRequest.class)));
            case "GET cars":
                return new Backend.Envelope(backend.carByPlate(q.get("license_plate")));
            case "GET tickets_store":
                return new Backend.Envelope(backend.storePlans("true".equals(q.get("is_available"))));
            case "GET profiles":
                return new Backend.Envelope(backend.profiles(q.get("entity_type")));
            case "GET promotions":
                return new Backend.Envelope(backend.catalog.promotions);
            case "POST travel":
            case "POST simple_travel":
                return backend.validate(p, body(body, ValidationRequest.class), baseUrl);
            case "POST travel/complete_validation":
                return backend.completeValidation(p);
            case "GET stops":
                return new Backend.Envelope(backend.busStops(dbl(q.get("lat")), dbl(q.get("lon"))));
            default:
                break;
        }
        Matcher m;
        if ("GET".equals(method) && (m = match("passengers/me/entity_tickets/(\\d+)", path)) != null) {
            return new Backend.Envelope(backend.plan(p, Long.parseLong(m.group(1))));
        }
        if (!"GET".equals(method) && (m = match("passengers/me/payment_methods/(\\d+)", path)) != null) {
            return backend.changePaymentMethod(p, Long.parseLong(m.group(1)), "DELETE".equals(method));
        }
        if ("PUT".equals(method) && (m = match("passengers/me/profiles/(\\d+)", path)) != null) {
            Map<String, String> params = body.isEmpty() ? null : gson.fromJson(body, new TypeToken<Map<String, String>>() { }.getType());
            return backend.putProfile(p, Long.parseLong(m.group(1)), params);
        }
        if ("DELETE".equals(method) && (m = match("passengers/me/profiles/(\\d+)", path)) != null) {
            return backend.deleteProfile(p, Long.parseLong(m.group(1)));
        }
        if ("POST".equals(method) && (m = match("cars/(\\d+)/passengers/me", path)) != null) {
            return new Backend.Envelope(backend.connectCar(p, Long.parseLong(m.group(1)), true));
        }
        if ("DELETE".equals(method) && (m = match("passengers/me/cars/(\\d+)", path)) != null) {
            backend.connectCar(p, Long.parseLong(m.group(1)), false);
            return new Backend.Envelope(backend.cars(p));
        }
        if ("POST".equals(method) && (m = match("entities/(me|\\d+)/entity_tickets", path)) != null) {
            Long entity = "me".equals(m.group(1)) ? null : Long.valueOf(m.group(1));
            return backend.buy(p, entity, body(body, BuyRequest.class), baseUrl);
        }
        throw new Backend.ApiError(404, 1, method + " " + path + " not found");
    }

    private static Double dbl(String s) {
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }
}
