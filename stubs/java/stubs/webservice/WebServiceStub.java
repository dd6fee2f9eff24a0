/*
 * A stand-in for the app's web servers, which cannot be had: the radio web service
 * (api.service.example), the reports server (reports.example) and the server of the channels'
 * logos and streams (streams.service.example, a host of this stand-in's own data).
 * Every host listens on ports 80 (HTTP) and 443 (HTTPS) of the address its name resolves to (stubs/hosts,
 * given to the JVM as -Djdk.net.hosts.file); the web service and the reports server answer over HTTPS only,
 * with the key and certificate that build/android.sh makes and the test JVM trusts (javax.net.ssl.trustStore).
 * What it answers is computed from the request and stubs/data/radios.json (countries by code, their
 * regions, the regions' channels, the channels' streams).
 *
 *   GET  https://api.service.example/api/regions?cc=CC           {"data":[Region]} of country CC
 *                                                                 (id, name, radios = its channel count)
 *   GET  https://api.service.example/api/radios?cc=CC&region=ID  {"data":[Channel]} of that region (id, name,
 *                                                                 dial, logo, region_id, url and type of the
 *                                                                 first stream, streamings = the others,
 *                                                                 created_at, updated_at)
 *        both need Basic auth client@service.example:ApiCredentials.PASSWORD (as it was at the start, else 401) and every header
 *        of ApiCredentials.REQUEST_PROPERTIES (else 403).
 *   POST https://reports.example/api/pdr      form radio_id=ID with Basic auth
 *                                             reporter@service.example:ApiCredentials.PASSWORD: recorded, see
 *                                             reports(), and answered {"radio_id":ID}; 401 without it
 *   GET  http://streams.service.example/logos/ID.png       channel ID's logo, a PNG drawn from its id
 *   GET  http://streams.service.example/streams/ID/N.wav   channel ID's stream N: a 10 s WAV tone (PCM 16 bit
 *                                                         mono 8 kHz, pitch from ID and N); 404 for a
 *                                                         stream marked "dead" in the data
 * Anything else answers 404.
 */
package stubs.webservice;

import app.ApiCredentials;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServiceStub {

    public static final String API_HOST = "api.service.example";
    public static final String REPORTS_HOST = "reports.example";
    public static final String MEDIA_HOST = "streams.service.example";
    public static final int PORT = 80, TLS_PORT = 443;

    private static final File DATA_FILE = new File(System.getProperty("user.dir"), "stubs/data/radios.json");
    private static final Pattern LOGO_PATH = Pattern.compile("/logos/(\\d+)\\.png");
    private static final Pattern STREAM_PATH = Pattern.compile("/streams/(\\d+)/(\\d+)\\.wav");
    private static final int SAMPLE_RATE = 8000, SECONDS = 10;

    /**
     * Where the running stand-in is kept: a JVM-wide place holding only JDK types, so that it is one per process
     * even when several class loaders (Robolectric sandboxes) load this class. Holds {reports, stopper}.
     */
    private static final String RUNNING_KEY = WebServiceStub.class.getName() + ".running";

    private final JsonObject data;
    /** ApiCredentials.PASSWORD as it was when the stand-in started. */
    private final String password = new String(ApiCredentials.PASSWORD);
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> reports;

    /**
     * Starts the stand-in once per process (later calls get the running one).
     */
    @SuppressWarnings("unchecked")
    public static WebServiceStub start() throws IOException {
        synchronized (System.getProperties()) {
            Object[] running = (Object[]) System.getProperties().get(RUNNING_KEY);
            if (running == null) {
                WebServiceStub stub = new WebServiceStub(Collections.synchronizedList(new ArrayList<>()));
                try {
                    stub.listen();
                } catch (IOException e) {
                    stub.close();
                    throw e;
                }
                running = new Object[]{stub.reports, (Runnable) stub::close};
                System.getProperties().put(RUNNING_KEY, running);
            }
            return new WebServiceStub((List<String>) running[0]);
        }
    }

    /**
     * Stops the stand-in if it runs.
     */
    public static void stop() {
        synchronized (System.getProperties()) {
            Object[] running = (Object[]) System.getProperties().remove(RUNNING_KEY);
            if (running != null) ((Runnable) running[1]).run();
        }
    }

    /**
     * The radio_id of every report received, in order.
     */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private WebServiceStub(List<String> reports) throws IOException {
        this.reports = reports;
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(DATA_FILE.toPath()),
                StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    private void listen() throws IOException {
        Set<InetAddress> addresses = new LinkedHashSet<>();
        for (String host : new String[]{API_HOST, REPORTS_HOST, MEDIA_HOST})
            addresses.add(InetAddress.getByName(host));
        HttpsConfigurator tls = new HttpsConfigurator(tlsContext());
        for (InetAddress address : addresses) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(address, TLS_PORT), 0);
            secure.setHttpsConfigurator(tls);
            for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress(address, PORT), 0), secure}) {
                server.createContext("/", this::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "WebServiceStub");
                    t.setDaemon(true);
                    return t;
                }));
                servers.add(server);
                server.start();
            }
        }
    }

    /** TLS with the key in the test JVM's trust store (build/android.sh makes it). */
    private static SSLContext tlsContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void close() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Matcher m;

            boolean secure = exchange instanceof HttpsExchange;
            if (secure && host.equals(API_HOST) && method.equals("GET")
                    && (path.equals("/api/regions") || path.equals("/api/radios"))) {
                if (!authorized(exchange, "client@service.example")) {
                    send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                } else if (!hasRequestProperties(exchange)) {
                    send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonArray list = path.equals("/api/regions")
                            ? regions(query.get("cc")) : channels(query.get("cc"), query.get("region"));
                    JsonObject body = new JsonObject();
                    body.add("data", list);
                    send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (secure && host.equals(REPORTS_HOST) && method.equals("POST") && path.equals("/api/pdr")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String radioId = parseForm(form).get("radio_id");
                if (!authorized(exchange, "reporter@service.example")) {
                    send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                } else if (radioId == null) {
                    send(exchange, 400, "text/plain", "radio_id missing".getBytes(StandardCharsets.UTF_8));
                } else {
                    reports.add(radioId);
                    JsonObject body = new JsonObject();
                    body.addProperty("radio_id", radioId);
                    send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.equals(MEDIA_HOST) && method.equals("GET")
                    && (m = LOGO_PATH.matcher(path)).matches() && findChannel(Long.parseLong(m.group(1))) != null) {
                send(exchange, 200, "image/png", logo(Long.parseLong(m.group(1))));
            } else if (host.equals(MEDIA_HOST) && method.equals("GET")
                    && (m = STREAM_PATH.matcher(path)).matches() && isLiveStream(m.group(1), m.group(2))) {
                send(exchange, 200, "audio/wav", tone(Long.parseLong(m.group(1)), Integer.parseInt(m.group(2))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private JsonArray regions(String countryCode) {
        JsonArray result = new JsonArray();
        for (JsonElement e : country(countryCode)) {
            JsonObject region = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", region.get("id").getAsLong());
            item.addProperty("name", region.get("name").getAsString());
            item.addProperty("radios", Integer.toString(region.getAsJsonArray("channels").size()));
            result.add(item);
        }
        return result;
    }

    private JsonArray channels(String countryCode, String regionId) {
        JsonArray result = new JsonArray();
        for (JsonElement e : country(countryCode)) {
            JsonObject region = e.getAsJsonObject();
            if (!region.get("id").getAsString().equals(regionId)) continue;
            for (JsonElement c : region.getAsJsonArray("channels")) {
                JsonObject channel = c.getAsJsonObject();
                long id = channel.get("id").getAsLong();
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("name", channel.get("name").getAsString());
                item.addProperty("dial", channel.get("dial").getAsString());
                item.addProperty("logo", "http://" + MEDIA_HOST + "/logos/" + id + ".png");
                item.addProperty("region_id", regionId);
                JsonArray streamings = new JsonArray();
                JsonArray streams = channel.getAsJsonArray("streams");
                for (int n = 0; n < streams.size(); n++) {
                    JsonObject streaming = new JsonObject();
                    streaming.addProperty("type", streams.get(n).getAsJsonObject().get("type").getAsString());
                    JsonElement url = streams.get(n).getAsJsonObject().get("url");
                    streaming.addProperty("url", url != null ? url.getAsString() : "http://" + MEDIA_HOST + "/streams/" + id + "/" + n + ".wav");
                    if (n == 0) {
                        item.add("url", streaming.get("url"));
                        item.add("type", streaming.get("type"));
                    } else streamings.add(streaming);
                }
                item.add("streamings", streamings);
                item.add("created_at", channel.get("created_at"));
                item.add("updated_at", channel.get("updated_at"));
                result.add(item);
            }
        }
        return result;
    }

    private JsonArray country(String countryCode) {
        JsonElement regions = countryCode == null ? null : data.get(countryCode.toLowerCase());
        return regions != null && regions.isJsonArray() ? regions.getAsJsonArray() : new JsonArray();
    }

    private JsonObject findChannel(long channelId) {
        for (Map.Entry<String, JsonElement> country : data.entrySet()) {
            if (!country.getValue().isJsonArray()) continue;
            for (JsonElement region : country.getValue().getAsJsonArray())
                for (JsonElement channel : region.getAsJsonObject().getAsJsonArray("channels"))
                    if (channel.getAsJsonObject().get("id").getAsLong() == channelId)
                        return channel.getAsJsonObject();
        }
        return null;
    }

    private boolean isLiveStream(String channelId, String index) {
        JsonObject channel = findChannel(Long.parseLong(channelId));
        int n = Integer.parseInt(index);
        if (channel == null || n >= channel.getAsJsonArray("streams").size()) return false;
        JsonElement dead = channel.getAsJsonArray("streams").get(n).getAsJsonObject().get("dead");
        return dead == null || !dead.getAsBoolean();
    }

    private boolean authorized(HttpExchange exchange, String user) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static boolean hasRequestProperties(HttpExchange exchange) {
        for (String[] property : ApiCredentials.REQUEST_PROPERTIES)
            if (!property[1].equals(exchange.getRequestHeaders().getFirst(property[0]))) return false;
        return true;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) return result;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        } catch (IOException ignored) {
            // the client went away (a player that stopped listening)
        }
    }

    /**
     * A 48x48 PNG: a square in a colour of the channel's own and a band that sits by its id.
     */
    private static byte[] logo(long channelId) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((channelId * 0.137f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillRect(0, (int) (channelId % 6) * 8, 48, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A WAV file (PCM 16 bit mono) holding a sine tone whose pitch comes from the channel and stream.
     */
    private static byte[] tone(long channelId, int index) {
        int samples = SAMPLE_RATE * SECONDS;
        double hz = 220 + (channelId % 100) * 10 + index * 110;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 8000));
        return b.array();
    }
}
