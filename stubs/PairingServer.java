// Stand-in for the pairing server, JDK only. Start it with: java stubs/PairingServer.java [port] [pollIntervalSeconds]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's calls: POST /device-pairing/start {"role":"painel"|"totem"} gives {"deviceId","pin"};
 * GET /device-pairing/{deviceId}/status gives {"status":"pending"} until the owner confirms the PIN, then
 * {"status":"confirmed","deviceToken","clinicId","publicToken","printerIpWifi"}; POST /device-pairing/checkin with
 * X-Device-Token gives {"suspended","pollIntervalSeconds"}, or 401 for a revoked or unknown token.
 * The clinic owner's calls (curl -X POST, values in the query): /owner/confirm?pin=&clinicId=&publicToken=&printerIp=
 * (answers the deviceId), /owner/suspend?clinicId=, /owner/lift?clinicId=, /owner/revoke?deviceId=,
 * /owner/interval?seconds=.
 */
public class PairingServer {
    static class Device {
        String role, pin, token, clinicId, publicToken, printerIp;
        boolean revoked;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> suspendedClinics = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private long pollIntervalSeconds;

    public PairingServer(int port, long pollIntervalSeconds) throws IOException {
        this.pollIntervalSeconds = pollIntervalSeconds;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new PairingServer(port, args.length > 1 ? Long.parseLong(args[1]) : 10);
        System.out.println("pairing server on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String route = x.getRequestMethod() + " " + path;
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        if (route.equals("POST /device-pairing/start")) {
            Matcher role = Pattern.compile("\"role\"\\s*:\\s*\"(painel|totem)\"").matcher(body);
            if (role.find()) {
                Device d = new Device();
                d.role = role.group(1);
                do d.pin = String.format("%06d", random.nextInt(1_000_000)); while (pending(d.pin) != null);
                String id = UUID.randomUUID().toString();
                devices.put(id, d);
                answer = json("deviceId", id, "pin", d.pin);
            } else {
                code = 400;
                answer = json("error", "role must be painel or totem");
            }
        } else if (route.matches("GET /device-pairing/[^/]+/status") && devices.containsKey(path.split("/")[2])) {
            Device d = devices.get(path.split("/")[2]);
            answer = d.token == null ? json("status", "pending") : json("status", "confirmed", "deviceToken", d.token,
                    "clinicId", d.clinicId, "publicToken", d.publicToken, "printerIpWifi", d.printerIp);
        } else if (route.equals("POST /device-pairing/checkin")) {
            Device d = byToken(x.getRequestHeaders().getFirst("X-Device-Token"));
            if (d == null || d.revoked) {
                code = 401;
                answer = json("error", "device revoked or unknown");
            } else {
                answer = json("suspended", suspendedClinics.contains(d.clinicId), "pollIntervalSeconds", pollIntervalSeconds);
            }
        } else if (route.equals("POST /owner/confirm") && pending(q.get("pin")) != null) {
            String id = pending(q.get("pin"));
            Device d = devices.get(id);
            d.clinicId = q.getOrDefault("clinicId", "");
            d.publicToken = q.getOrDefault("publicToken", "");
            d.printerIp = q.getOrDefault("printerIp", "");
            d.token = UUID.randomUUID().toString();
            answer = json("deviceId", id, "role", d.role, "clinicId", d.clinicId);
        } else if (route.equals("POST /owner/suspend") && q.containsKey("clinicId")) {
            suspendedClinics.add(q.get("clinicId"));
            answer = json("suspended", true);
        } else if (route.equals("POST /owner/lift") && q.containsKey("clinicId")) {
            suspendedClinics.remove(q.get("clinicId"));
            answer = json("suspended", false);
        } else if (route.equals("POST /owner/revoke") && devices.containsKey(q.get("deviceId"))) {
            devices.get(q.get("deviceId")).revoked = true;
            answer = json("revoked", true);
        } else if (route.equals("POST /owner/interval") && q.containsKey("seconds")) {
            pollIntervalSeconds = Long.parseLong(q.get("seconds"));
            answer = json("pollIntervalSeconds", pollIntervalSeconds);
        } else {
            code = 404;
            answer = json("error", "not found");
        }
        System.out.println(route + " -> " + code + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** The id of the device still waiting for an owner to confirm this PIN, or null. */
    private String pending(String pin) {
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            if (e.getValue().token == null && e.getValue().pin.equals(pin)) return e.getKey();
        }
        return null;
    }

    private Device byToken(String token) {
        for (Device d : devices.values()) if (d.token != null && d.token.equals(token)) return d;
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** {"k":v,...} from keys and values in turn; strings are quoted, numbers and booleans are not. */
    private static String json(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            s.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":");
            s.append(v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v);
        }
        return s.append('}').toString();
    }
}
