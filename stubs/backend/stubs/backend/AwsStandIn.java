// Stand-in for AWS S3 and Cognito Identity, which can't be had here: an in-process HTTPS server on
// 127.0.0.1 (default port 18766) answering what the real aws-android-sdk-core/-s3 2.16.13 send for
// co.evmetec.hoponv2.FileUploader: Cognito GetId and GetCredentialsForIdentity (JSON over POST with
// X-Amz-Target) and S3 PutObject (path style, aws-chunked body, ETag = MD5). The SDK is
// pointed here by its own regions override (system property
// com.amazonaws.regions.RegionUtils.fileOverride, eu-west-1's s3 and cognito-identity endpoints).
// The SDK always uses https for region endpoints, so the server's self-signed certificate (made with
// the JDK's keytool) is trusted through HttpsURLConnection's default socket factory, which the
// SDK's UrlHttpClient uses; other certificates are still checked against the JDK's trust store.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AwsStandIn {
    public static final String REGIONS_OVERRIDE = "com.amazonaws.regions.RegionUtils.fileOverride";
    private static final char[] PASS = "changeit".toCharArray();
    private static KeyStore keyStore;

    private final HttpsServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();

    private AwsStandIn(int port) throws Exception {
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(), PASS);
        serverContext.init(kmf.getKeyManagers(), null, null);
        startJdkTls(serverContext);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aws-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        writeRegionsOverride();
    }

    static AwsStandIn start(int port) throws IOException {
        try {
            return new AwsStandIn(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("AWS stand-in failed to start", e);
        }
    }

    void stop() {
        server.stop(0);
    }

    /** e.g. https://127.0.0.1:18766 (an IP address, so the S3 client uses path-style bucket URLs) */
    public String endpoint() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The file uploaded under the bucket and key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    // ---------------------------------------------------------------- certificate, trust, regions

    /** One self-signed certificate per JVM, for localhost and 127.0.0.1; clients of this JVM trust it. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) {
            return keyStore;
        }
        File file = new File(Files.createTempDirectory("aws-stand-in").toFile(), "stand-in.p12");
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASS), "-keypass", new String(PASS), "-noprompt")
                .redirectErrorStream(true).start();
        String output = new String(BackendStandIn.readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        TrustManagerFactory own = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        own.init(ks);
        TrustManagerFactory jdk = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        jdk.init((KeyStore) null);
        final X509TrustManager ownTm = (X509TrustManager) own.getTrustManagers()[0];
        final X509TrustManager jdkTm = (X509TrustManager) jdk.getTrustManagers()[0];
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jdkTm.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    ownTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    jdkTm.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return jdkTm.getAcceptedIssuers();
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        keyStore = ks;
        return ks;
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes (which
     * HttpsURLConnection and this server use) fail to initialise on its EC parameters; so they are
     * initialised once with the providers of the JDK ahead, then the order is restored.
     */
    private static synchronized void startJdkTls(SSLContext context) {
        List<Provider> all = new ArrayList<>(Arrays.asList(Security.getProviders()));
        List<Provider> foreign = new ArrayList<>();
        for (Provider p : all) {
            if (!p.getClass().getName().startsWith("sun.") && !p.getClass().getName().startsWith("com.sun.")) foreign.add(p);
        }
        for (Provider p : foreign) Security.removeProvider(p.getName());
        try {
            context.createSSLEngine();
        } finally {
            for (Provider p : foreign) Security.insertProviderAt(p, all.indexOf(p) + 1);
        }
    }

    /** The SDK's regions.xml format, read by RegionUtils (endpoint verification is off for override files). */
    private void writeRegionsOverride() throws Exception {
        String host = "127.0.0.1:" + server.getAddress().getPort();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XmlFile>\n  <Regions>\n"
                + "    <Region>\n      <Name>eu-west-1</Name>\n      <Domain>amazonaws.com</Domain>\n");
        for (String service : new String[]{"s3", "cognito-identity"}) {
            xml.append("      <Endpoint>\n        <ServiceName>").append(service).append("</ServiceName>\n")
                    .append("        <Http>false</Http>\n        <Https>true</Https>\n        <Hostname>").append(host)
                    .append("</Hostname>\n      </Endpoint>\n");
        }
        xml.append("    </Region>\n  </Regions>\n</XmlFile>\n");
        File file = File.createTempFile("aws-stand-in-regions", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(REGIONS_OVERRIDE, file.getAbsolutePath());
        try {
            // RegionUtils reads the override once; when the SDK is on the class path, read it again now
            Class.forName("com.amazonaws.regions.RegionUtils", true, AwsStandIn.class.getClassLoader())
                    .getMethod("init").invoke(null);
        } catch (ClassNotFoundException e) {
            // the SDK is not on the class path (stand-alone run): nothing to reload
        } catch (ReflectiveOperationException | LinkageError e) {
            System.out.println("[aws stand-in] RegionUtils not reloaded: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        byte[] body = BackendStandIn.readAll(ex.getRequestBody());
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        try {
            if ("POST".equals(ex.getRequestMethod()) && target != null) {
                cognito(ex, target, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else {
                s3(ex, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Unexpected failures are answered in S3's XML error form even for Cognito calls,
            // whose real errors are JSON.
            send(ex, 500, "application/xml", s3Error("InternalError", String.valueOf(e.getMessage())));
        }
    }

    private void cognito(HttpExchange ex, String target, JsonObject req) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        int status = 200;
        if (target.endsWith(".GetId")) {
            String pool = req.has("IdentityPoolId") ? req.get("IdentityPoolId").getAsString() : "";
            // Any pool id is accepted, even an absent one, and each call creates a new identity.
            // Pool "eu-west-1:p" gives "eu-west-1:" plus a random UUID, and no pool gives ":" plus
            // one. Real Cognito rejects a pool it does not know.
            String id = pool.substring(0, Math.max(0, pool.indexOf(':'))) + ":" + UUID.randomUUID();
            identities.put(id, pool);
            out.put("IdentityId", id);
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = req.has("IdentityId") ? req.get("IdentityId").getAsString() : "";
            if (!identities.containsKey(id)) {
                status = 400;
                out.put("__type", "ResourceNotFoundException");
                out.put("message", "Identity '" + id + "' not found");
            } else {
                // The credentials are random, and only the access key is remembered. The secret
                // and session token are never checked later, whereas real S3 verifies the request
                // signature made with them.
                String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                accessKeys.add(accessKey);
                Map<String, Object> credentials = new LinkedHashMap<>();
                credentials.put("AccessKeyId", accessKey);
                credentials.put("SecretKey", UUID.randomUUID().toString());
                credentials.put("SessionToken", UUID.randomUUID().toString());
                credentials.put("Expiration", Backend.now() / 1000 + 3600);
                out.put("IdentityId", id);
                out.put("Credentials", credentials);
            }
        } else {
            status = 400;
            out.put("__type", "UnknownOperationException");
            out.put("message", target);
        }
        send(ex, status, "application/x-amz-json-1.1", new Gson().toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private void s3(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int slash = path.indexOf('/');
        // Only a path-style PUT with a non-empty key is served. A path without a key gets 400
        // before the method is checked, and any other method gets 405, unlike S3, which also
        // serves GET, HEAD, DELETE and listings.
        if (slash < 1 || slash == path.length() - 1) {
            send(ex, 400, "application/xml", s3Error("InvalidRequest", "Use PUT /bucket/key"));
            return;
        }
        if (!"PUT".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/xml", s3Error("MethodNotAllowed", ex.getRequestMethod()));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the key id is taken from the Credential= part, and the signature is not verified,
        // unlike S3. A header without that part is left whole and so fails the lookup with 403.
        String key = auth == null ? null : auth.replaceFirst("^.*Credential=([^/]+)/.*$", "$1");
        if (key == null || !accessKeys.contains(key)) {
            send(ex, 403, "application/xml", s3Error("InvalidAccessKeyId", "The AWS access key Id you provided does not exist."));
            return;
        }
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        byte[] data = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(sha) || (encoding != null && encoding.contains("aws-chunked"))
                ? unchunk(body) : body;
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the bytes are kept, under "bucket/key". Content-Type and other metadata are
        // dropped, and a second PUT to the same path replaces the first.
        objects.put(path, data);
        StringBuilder etag = new StringBuilder();
        for (byte b : md5) {
            etag.append(String.format("%02x", b));
        }
        ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        send(ex, 200, null, new byte[0]);
    }

    /** Body of aws-chunked encoding: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int end = pos;
            while (end + 1 < in.length && !(in[end] == '\r' && in[end + 1] == '\n')) {
                end++;
            }
            String header = new String(in, pos, end - pos, StandardCharsets.US_ASCII);
            // Chunk signatures are skipped, not verified as S3 does. For example,
            // "5;chunk-signature=…\r\nhello\r\n0;…\r\n\r\n" reads size 5, copies "hello", steps
            // over its CRLF, then stops at the size-0 chunk.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = end + 2;
            if (size == 0) {
                break;
            }
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] s3Error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
