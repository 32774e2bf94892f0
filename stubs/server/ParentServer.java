/*
 * STAND-IN for the parent's dashboard server, which cannot be had here. A small working
 * replacement of the part the agent talks to (pairing, requests, sync, command results, the app
 * list) and of what a parent does on the dashboard (pairing codes, the policy, deciding requests,
 * queuing commands). One child, any number of paired devices, all state in memory; every answer is
 * computed from what was stored. Built on the JDK's HTTP server and org.json.
 *
 * Start it: see README.md ("Stand-ins"). Tests start it in-process on port 0.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParentServer {
    static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final HttpServer http;
    final String childName;
    final ZoneId zone;
    final SecureRandom random = new SecureRandom();
    final Set<String> codes = new HashSet<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Request> requests = new LinkedHashMap<>();
    JSONObject policy = new JSONObject();
    int nextId = 1;

    static final class Device {
        final String token;
        final String name;
        JSONObject usage = new JSONObject();
        final JSONArray events = new JSONArray();
        JSONArray apps = new JSONArray();
        final List<JSONObject> queued = new ArrayList<>();
        final Map<Integer, String> results = new LinkedHashMap<>();

        Device(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    static final class Request {
        final JSONObject json;
        final String deviceToken;
        Instant decidedAt;

        Request(JSONObject json, String deviceToken) {
            this.json = json;
            this.deviceToken = deviceToken;
        }
    }

    /** An error answer: the status and {"error": message}. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ParentServer(int port, String childName, ZoneId zone) throws IOException {
        this.childName = childName;
        this.zone = zone;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String name = args.length > 1 ? args[1] : "Sam";
        ZoneId zone = args.length > 2 ? ZoneId.of(args[2]) : ZoneId.systemDefault();
        ParentServer server = new ParentServer(port, name, zone);
        System.out.println("Parent server for " + name + " at " + server.url());
        System.out.println("Pairing code: " + server.newCode());
    }

    public synchronized String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        codes.add(code.toString());
        return code.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject input = body.isBlank() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), input,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Failure f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject route(String method, String path, JSONObject in, String authorization) throws JSONException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + String.join("/", parts).replaceAll("/\\d+(/|$)", "/{id}$1");
        int id = 0;
        for (String part : parts) if (part.matches("\\d+")) id = Integer.parseInt(part);
        switch (route) {
            case "POST api/v1/pair": return pair(in);
            case "POST api/v1/requests": return createRequest(device(authorization), in);
            case "GET api/v1/requests/{id}": device(authorization); return new JSONObject().put("request", request(id).json);
            case "POST api/v1/sync": return sync(device(authorization), in);
            case "POST api/v1/commands/{id}/done": return commandDone(device(authorization), id, in);
            case "POST api/v1/apps": device(authorization).apps = in.optJSONArray("apps"); return new JSONObject();
            case "POST parent/codes": return new JSONObject().put("code", newCode());
            case "PUT parent/policy": policy = in; return new JSONObject();
            case "POST parent/requests/{id}": return decide(request(id), in);
            case "POST parent/commands": return queueCommand(in);
            case "GET parent/state": return state();
            default: throw new Failure(404, "Not found");
        }
    }

    Device device(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        Device device = token != null ? devices.get(token) : null;
        if (device == null) throw new Failure(401, "not paired");
        return device;
    }

    Request request(int id) {
        Request request = requests.get(id);
        if (request == null) throw new Failure(404, "Unknown request");
        return request;
    }

    JSONObject pair(JSONObject in) throws JSONException {
        if (!codes.remove(in.optString("code"))) throw new Failure(404, "Unknown pairing code");
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        StringBuilder token = new StringBuilder();
        for (byte b : secret) token.append(String.format("%02x", b));
        devices.put(token.toString(), new Device(token.toString(), in.optString("device_name")));
        return new JSONObject().put("token", token.toString())
                .put("child", new JSONObject().put("name", childName).put("timezone", zone.getId()));
    }

    JSONObject createRequest(Device device, JSONObject in) throws JSONException {
        int id = nextId++;
        JSONObject json = new JSONObject().put("id", id).put("type", in.optString("type"))
                .put("app_key", in.opt("app_key")).put("label", in.opt("label")).put("reason", in.opt("reason"))
                .put("status", "pending");
        requests.put(id, new Request(json, device.token));
        return new JSONObject().put("request", json);
    }

    JSONObject decide(Request request, JSONObject in) throws JSONException {
        String status = in.optString("status");
        if (!status.equals("approved") && !status.equals("denied")) throw new Failure(400, "status must be approved or denied");
        request.json.put("status", status).put("minutes_granted", in.optInt("minutes_granted"));
        request.decidedAt = Instant.now();
        return new JSONObject().put("request", request.json);
    }

    JSONObject queueCommand(JSONObject in) throws JSONException {
        if (in.optString("type").isEmpty()) throw new Failure(400, "type is required");
        JSONArray queued = new JSONArray();
        for (Device device : devices.values()) {
            JSONObject command = new JSONObject(in.toString()).put("id", nextId++);
            device.queued.add(command);
            queued.put(command);
        }
        return new JSONObject().put("commands", queued);
    }

    JSONObject commandDone(Device device, int id, JSONObject in) {
        device.results.put(id, in.optString("result"));
        return new JSONObject();
    }

    JSONObject sync(Device device, JSONObject in) throws JSONException {
        device.usage = in.optJSONObject("usage") != null ? in.optJSONObject("usage") : new JSONObject();
        JSONArray events = in.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) device.events.put(events.get(i));

        JSONObject answer = new JSONObject(policy.toString());
        answer.put("child", new JSONObject().put("name", childName).put("timezone", zone.getId()));
        JSONObject time = section(answer, "time");
        JSONObject apps = section(answer, "apps");
        JSONObject web = section(answer, "web");
        int otherDevices = 0;
        for (Device other : devices.values()) {
            if (other != device) otherDevices += other.usage.optInt("total_minutes");
        }
        time.put("used_other_devices_today", otherDevices);
        int bonus = time.optInt("bonus_minutes_today");
        LocalDate today = LocalDate.now(zone);
        Instant overrideUntil = null;
        for (Request request : requests.values()) {
            JSONObject json = request.json;
            if (!"approved".equals(json.optString("status"))) continue;
            int minutes = json.optInt("minutes_granted");
            switch (json.optString("type")) {
                case "more_time":
                    if (request.decidedAt.atZone(zone).toLocalDate().equals(today)) bonus += minutes;
                    break;
                case "unblock_app":
                    list(apps, "unblocked").put(json.optString("app_key"));
                    break;
                case "unblock_site":
                    list(web, "allowed_domains").put(json.optString("app_key"));
                    break;
                case "downtime":
                    Instant until = request.decidedAt.plusSeconds(60L * minutes);
                    if (overrideUntil == null || until.isAfter(overrideUntil)) overrideUntil = until;
                    break;
                default:
                    break;
            }
        }
        time.put("bonus_minutes_today", bonus);
        if (overrideUntil != null) answer.put("downtime_override_until", overrideUntil.toString());

        JSONArray commands = new JSONArray();
        for (JSONObject command : device.queued) commands.put(command);
        device.queued.clear();
        return new JSONObject().put("policy", answer).put("commands", commands);
    }

    static JSONObject section(JSONObject parent, String key) throws JSONException {
        JSONObject section = parent.optJSONObject(key);
        if (section == null) {
            section = new JSONObject();
            parent.put(key, section);
        }
        return section;
    }

    static JSONArray list(JSONObject parent, String key) throws JSONException {
        JSONArray list = parent.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            parent.put(key, list);
        }
        return list;
    }

    JSONObject state() throws JSONException {
        JSONArray deviceList = new JSONArray();
        for (Device device : devices.values()) {
            JSONObject results = new JSONObject();
            for (Map.Entry<Integer, String> result : device.results.entrySet()) {
                results.put(String.valueOf(result.getKey()), result.getValue());
            }
            deviceList.put(new JSONObject().put("name", device.name).put("usage", device.usage)
                    .put("events", device.events).put("apps", device.apps).put("results", results));
        }
        JSONArray requestList = new JSONArray();
        for (Request request : requests.values()) requestList.put(request.json);
        return new JSONObject().put("devices", deviceList).put("requests", requestList);
    }
}
