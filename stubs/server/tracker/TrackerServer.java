// Stand-in for the app's tracking server, which can't be had here. It signs users in with the salted MD5 that
// the app sends, answers their devices as JSON keyed by DeviceInfo's field names, takes the devices' position
// reports, and serves the welcome image and the MT page. Users, plain passwords, salts and devices come from
// tracker-data.txt beside it. JDK only; listens on 127.0.0.1.
// Run from the project root: java stubs/server/tracker/TrackerServer.java [port] [data folder]
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TrackerServer {
    private final Path folder;
    private final Map<String, String> salts = new HashMap<>();                   // sign-in path -> salt
    private final Map<String, String> passwords = new HashMap<>();               // path|username -> plain password
    private final Map<String, List<Map<String, String>>> devices = new HashMap<>(); // username -> devices, file order
    private final Map<String, Map<String, String>> devicesById = new HashMap<>();

    public TrackerServer(Path folder) throws IOException {
        this.folder = folder;
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(folder.resolve("tracker-data.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("salt")) {
                salts.put(f[1], f[2]);
            } else if (f[0].equals("user")) {
                passwords.put(f[1] + "|" + f[2], f[3]);
            } else if (f[0].equals("device")) {
                Map<String, String> device = new LinkedHashMap<>();
                device.put("id", f[2]);
                device.put("device_id", f[2]);
                device.put("name", f[3]);
                device.put("latitude", f[4]);
                device.put("longitude", f[5]);
                device.put("course", f[6]);
                device.put("speed", f[7]);
                device.put("timeout", f[8]);
                device.put("description", f[10]);
                device.put("plateNumber", f[11]);
                device.put("valid", "1");
                stampFix(device, now - Long.parseLong(f[9]));
                devices.computeIfAbsent(f[1], k -> new ArrayList<>()).add(device);
                devicesById.put(f[2], device);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server");
        new TrackerServer(folder).start(port);
        System.out.println("Tracking server stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts serving on 127.0.0.1 (port 0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String type = form.get("type");
        String contentType = "application/json";
        byte[] body;
        int status = 200;
        if (salts.containsKey(path) && "login".equals(type)) {
            body = login(path, form.get("username"), form.get("password")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("barcodeapp/api117.php") && "getImage".equals(type)) {
            body = "[\"welcome.png\"]".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("welcome.png")) {
            body = Files.readAllBytes(folder.resolve(path));
            contentType = "image/png";
        } else if (path.equals("mt")) {
            body = "<html><body><h1>MT</h1><p>Fleet tracking, served by the tracking server stand-in.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            contentType = "text/html";
        } else if (path.equals("report") && report(form)) {
            body = "OK".getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The app sends md5(salt + plain password) for the salt of the path it signs in at
    private synchronized String login(String path, String username, String password) {
        String plain = passwords.get(path + "|" + username);
        if (plain == null || password == null || !md5(salts.get(path) + plain).equals(password)) {
            return "[\"Login failure\"]";
        }
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> device : devices.getOrDefault(username, new ArrayList<>())) {
            json.append(json.length() > 1 ? "," : "").append("{");
            String separator = "";
            for (Map.Entry<String, String> field : device.entrySet()) {
                json.append(separator).append(quote(field.getKey())).append(":").append(quote(field.getValue()));
                separator = ",";
            }
            json.append("}");
        }
        return json.append("]").toString();
    }

    // A tracker's report: device_id, latitude, longitude, speed, course; the fix is stamped now
    private synchronized boolean report(Map<String, String> form) {
        Map<String, String> device = devicesById.get(form.get("device_id"));
        if (device == null) {
            return false;
        }
        for (String key : new String[]{"latitude", "longitude", "speed", "course"}) {
            if (form.containsKey(key)) {
                device.put(key, form.get(key));
            }
        }
        stampFix(device, System.currentTimeMillis() / 1000);
        return true;
    }

    private static void stampFix(Map<String, String> device, long seconds) {
        device.put("timeMillisecond", String.valueOf(seconds));
        device.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000)));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
