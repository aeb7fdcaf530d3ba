/*
 * A stand-in for the app's tracking server, which can't be had here. It keeps
 * everything in memory and answers the calls the app makes. SMS and email
 * delivery are not rebuilt: each message goes to the outbox and is printed on
 * the console.
 */
package com.lanlalix.ecrumb.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EcrumbServer {

    public static final String DEVICE_HEADER = "X-ecrumb-deviceid";
    private static final String JSON = "application/json; charset=utf-8";

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private static final String[] PROFILE_FIELDS = {"FirstName", "LastName", "Email", "City", "State", "Country"};

    public static class Message {
        public final String to;
        public final String text;

        Message(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private static class Ride {
        final Map<String, Object> body;
        final List<Map<String, Object>> points = new ArrayList<>();
        final List<Map<String, Object>> alerts = new ArrayList<>();

        Ride(Map<String, Object> body) {
            this.body = body;
        }
    }

    /** Thrown by a handler to answer with an error status and a JSON body. */
    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Map<String, Object>> profiles = new LinkedHashMap<>();
    private final Map<Integer, String> authCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Integer> verifyTokens = new HashMap<>();
    private final Map<String, Ride> rides = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Message> outbox = new ArrayList<>();
    private int nextProfileId = 1;
    private int alertCount = 0;

    private HttpServer server;
    private ExecutorService executor;

    public static EcrumbServer start(int port) throws IOException {
        EcrumbServer s = new EcrumbServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ecrumb-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- inspection, for tests ----

    public synchronized List<String> outboxTo(String address) {
        List<String> texts = new ArrayList<>();
        for (Message m : outbox) {
            if (m.to.equalsIgnoreCase(address)) {
                texts.add(m.text);
            }
        }
        return texts;
    }

    public synchronized String lastCodeFor(String email) {
        return email == null ? null : lastCodes.get(email.toLowerCase());
    }

    public synchronized List<Map<String, Object>> points(String rideToken) {
        Ride ride = rides.get(rideToken);
        return ride == null ? new ArrayList<>() : new ArrayList<>(ride.points);
    }

    public synchronized List<Map<String, Object>> alerts(String rideToken) {
        Ride ride = rides.get(rideToken);
        return ride == null ? new ArrayList<>() : new ArrayList<>(ride.alerts);
    }

    public synchronized Map<String, Object> ride(String rideToken) {
        Ride ride = rides.get(rideToken);
        return ride == null ? null : ride.body;
    }

    public synchronized Map<String, Object> profileByEmail(String email) {
        for (Map<String, Object> p : profiles.values()) {
            if (email != null && email.equalsIgnoreCase(str(p.get("Email")))) {
                return p;
            }
        }
        return null;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
            if (method.equals("GET") && parts.length == 3 && parts[0].equals("verify")) {
                send(ex, 200, "text/plain; charset=utf-8", verify(parts[1], parts[2]));
                return;
            }
            Map<String, Object> body = readBody(ex);
            String answer;
            synchronized (this) {
                answer = gson.toJson(route(ex, method, parts, body));
            }
            send(ex, 200, JSON, answer);
        } catch (HttpError e) {
            send(ex, e.status, JSON, gson.toJson(Collections.singletonMap("error", e.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 500, JSON, gson.toJson(Collections.singletonMap("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String method, String[] p, Map<String, Object> body) throws HttpError {
        String route = method + " " + String.join("/", p);
        String sub = p.length == 3 ? method + " " + p[0] + "/*/" + p[2] : "";
        if (route.equals("GET status")) {
            return status();
        } else if (route.equals("POST profile")) {
            return createProfile(ex, body);
        } else if (route.equals("POST profilelogin")) {
            return login(ex, body);
        } else if (route.equals("POST ride")) {
            return createRide(body);
        } else if (route.equals("POST alert")) {
            return alert(body);
        } else if (route.equals("POST feedback")) {
            feedback.add(body);
            return Collections.singletonMap("received", true);
        } else if (method.equals("PUT") && p.length == 2 && p[0].equals("profile")) {
            Map<String, Object> profile = profile(p[1]);
            copyFields(body, profile);
            return withDevice(ex, profile);
        } else if (sub.equals("GET profile/*/sendverify")) {
            return sendVerify(profile(p[1]));
        } else if (sub.equals("GET profile/*/isverified")) {
            boolean verified = Boolean.TRUE.equals(profile(p[1]).get("verified"));
            return Collections.singletonMap("verified", verified ? "true" : "false");
        } else if (sub.equals("POST profile/*/SubscribeEndSummary")) {
            Map<String, Object> profile = profile(p[1]);
            profile.put("isSubscribed", Boolean.TRUE.equals(body.get("isSubscribed")));
            return Collections.singletonMap("isSubscribed", profile.get("isSubscribed"));
        } else if (sub.equals("POST ride/*/points")) {
            List<Map<String, Object>> posted = mapList(body.get("points"));
            findRide(p[1]).points.addAll(posted);
            return Collections.singletonMap("received", posted.size());
        } else if (sub.equals("POST ride/*/endMessage")) {
            Ride ride = findRide(p[1]);
            return Collections.singletonMap("sent", sendToContacts(ride.body.get("contacts"), str(body.get("message"))));
        }
        throw new HttpError(404, "no such resource");
    }

    private Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "ok");
        m.put("profiles", profiles.size());
        m.put("rides", rides.size());
        m.put("alerts", alertCount);
        return m;
    }

    private Map<String, Object> createProfile(HttpExchange ex, Map<String, Object> body) throws HttpError {
        String email = str(body.get("Email"));
        if (email == null || email.isEmpty()) {
            throw new HttpError(422, "Email is required");
        }
        Map<String, Object> profile = profileByEmail(email);
        boolean created = profile == null;
        if (created) {
            profile = new LinkedHashMap<>();
            profile.put("ID", nextProfileId);
            profile.put("ApiToken", randomToken());
            profile.put("verified", false);
            profiles.put(nextProfileId++, profile);
        } else {
            checkCode(profile, body); // an email already held needs the emailed code
        }
        copyFields(body, profile);
        if (created) {
            sendVerify(profile);
        }
        return withDevice(ex, profile);
    }

    private Map<String, Object> login(HttpExchange ex, Map<String, Object> body) throws HttpError {
        Map<String, Object> profile = profileByEmail(str(body.get("Email")));
        if (profile == null) {
            throw new HttpError(404, "no such profile");
        }
        checkCode(profile, body);
        return withDevice(ex, profile);
    }

    /** Without a bindToken, emails a new code and answers 409; a wrong one answers 400. */
    private void checkCode(Map<String, Object> profile, Map<String, Object> body) throws HttpError {
        String given = str(body.get("bindToken"));
        Integer id = (Integer) profile.get("ID");
        if (given == null || given.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            String email = str(profile.get("Email"));
            authCodes.put(id, code);
            lastCodes.put(email.toLowerCase(), code);
            deliver(email, "Your authorization code is " + code);
            throw new HttpError(409, "profile exists; authorization code sent");
        }
        if (!given.equals(authCodes.get(id))) {
            throw new HttpError(400, "wrong authorization code");
        }
        authCodes.remove(id);
    }

    private Map<String, Object> sendVerify(Map<String, Object> profile) {
        String token = randomToken();
        verifyTokens.put(token, (Integer) profile.get("ID"));
        String link = baseUrl() + "/verify/" + profile.get("ID") + "/" + token;
        deliver(str(profile.get("Email")), "Please verify your email address: " + link);
        return Collections.singletonMap("sent", true);
    }

    private synchronized String verify(String id, String token) throws HttpError {
        Integer owner = verifyTokens.get(token);
        if (owner == null || !owner.toString().equals(id) || !profiles.containsKey(owner)) {
            throw new HttpError(404, "unknown verification link");
        }
        verifyTokens.remove(token);
        profiles.get(owner).put("verified", true);
        return "Thank you, your email address is verified.\n";
    }

    private Map<String, Object> createRide(Map<String, Object> body) {
        String token = randomToken();
        rides.put(token, new Ride(body));
        sendToContacts(body.get("contacts"), str(body.get("message")));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("RideID", token);
        m.put("mapurl", baseUrl() + "/map/" + token);
        return m;
    }

    private Map<String, Object> alert(Map<String, Object> body) throws HttpError {
        Ride ride = findRide(str(body.get("RideID")));
        ride.alerts.add(body);
        alertCount++;
        return Collections.singletonMap("sent", sendToContacts(body.get("contacts"), str(body.get("message"))));
    }

    // ---- helpers ----

    private Map<String, Object> profile(String id) throws HttpError {
        Map<String, Object> profile = id.matches("\\d{1,9}") ? profiles.get(Integer.valueOf(id)) : null;
        if (profile == null) {
            throw new HttpError(404, "no such profile");
        }
        return profile;
    }

    private Ride findRide(String token) throws HttpError {
        Ride ride = rides.get(token);
        if (ride == null) {
            throw new HttpError(404, "no such ride");
        }
        return ride;
    }

    private static void copyFields(Map<String, Object> from, Map<String, Object> to) {
        for (String field : PROFILE_FIELDS) {
            if (from.containsKey(field)) {
                to.put(field, from.get(field));
            }
        }
    }

    private Map<String, Object> withDevice(HttpExchange ex, Map<String, Object> profile) {
        ex.getResponseHeaders().set(DEVICE_HEADER, UUID.randomUUID().toString());
        return profile;
    }

    private int sendToContacts(Object contacts, String text) {
        int sent = 0;
        for (Map<String, Object> contact : mapList(contacts)) {
            String to = str(contact.get("value"));
            if (to != null && !to.isEmpty()) {
                deliver(to, text == null ? "" : text);
                sent++;
            }
        }
        return sent;
    }

    private synchronized void deliver(String to, String text) {
        outbox.add(new Message(to, text));
        System.out.println("[outbox] to " + to + ": " + text);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mapList(Object o) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<Object>) o) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }

    /** A JSON value as a string; whole numbers (parsed as Double) lose their ".0". */
    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return Long.toString(((Double) o).longValue());
        }
        return o == null ? null : o.toString();
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Map<String, Object> readBody(HttpExchange ex) throws IOException, HttpError {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> body = gson.fromJson(text, MAP_TYPE);
            return body == null ? new LinkedHashMap<>() : body;
        } catch (RuntimeException e) { // Gson's parse errors, or JSON that is not an object
            throw new HttpError(400, "malformed JSON body");
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        try {
            System.out.println("ecrumb stand-in server at " + start(port).baseUrl());
            Thread.currentThread().join(); // the server's threads are daemons; keep the JVM alive
        } catch (IOException e) {
            System.err.println("cannot start: " + e);
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
