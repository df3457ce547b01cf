// Stand-in for the track's web service, which cannot be had here. It listens on 127.0.0.1 (port: the
// system property trackservice.port) and answers from the data files in stubs/data (trackservice.data):
// the track manager info in plain JSON, every other reply as {"json": text} encrypted with the track key
// (Base64 of AES/ECB/PKCS5Padding, as AESUtils decrypts it). ${base} and ${mqttPort} in the files stand
// for this service's address and the broker's port (mqtt.port).
package trackservice;

import com.dalribex.racingslips.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TrackService {
    public static File data = new File(System.getProperty("trackservice.data", "stubs/data"));
    // What the device registrations posted, oldest first.
    public static final List<String> registrations = new ArrayList<>();
    private static final int port = Integer.getInteger("trackservice.port", 18080);
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", TrackService::answer);
            server.start();
        }
    }

    // The track key: track name, day number (two digits) and track manager, cut to 16 characters.
    public static String trackKey() throws Exception {
        JSONObject info = new JSONObject(read("trackmanager.json"));
        String key = info.getString("trackname") + String.format("%02d", (info.getInt("localtimezone") / 86400) % 100)
                + info.getString("trackmanager");
        return key.substring(0, 16);
    }

    // A reply as the track encrypts it: {"json": Base64(AES(text))}.
    public static String encrypted(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(trackKey().getBytes(StandardCharsets.UTF_8), "AES"));
        String json = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("json", json).toString();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8)
                .replace("${base}", "http://127.0.0.1:" + port)
                .replace("${mqttPort}", System.getProperty("mqtt.port", "18830"));
    }

    // The races, newest first, of one car (either lane) or of every car when car is null.
    private static String races(String car, int most) throws Exception {
        JSONArray all = new JSONArray(read("races.json"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject race = all.getJSONObject(i);
            if (car == null || car.equals(race.getString("carNumberLeft")) || car.equals(race.getString("carNumberRight"))) {
                found.add(race);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("raceDate"), a.optLong("raceDate")));
        return new JSONArray(found.subList(0, Math.min(most, found.size()))).toString();
    }

    // The no-time car of a scanned QR code: hex of AES/CBC with the no-time key and IV.
    private static String noTimeCar(String qrCode) throws Exception {
        JSONObject urls = new JSONObject(read("trackurls.json"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(urls.getString("encryptionKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(urls.getString("ivKey").getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(MainActivity.hexStringToByteArray(qrCode)), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        String argument = path.length > 2 ? path[2] : "";
        byte[] body;
        try {
            switch (path.length > 1 ? path[1] : "") {
                case "trackmanager": body = read("trackmanager.json").getBytes(StandardCharsets.UTF_8); break;
                case "trackurls":
                case "tracking":
                case "weather":
                case "messages":
                case "streaming": body = reply(read(path[1] + ".json")); break;
                case "lastrace": body = reply(races(null, Integer.MAX_VALUE)); break;
                case "lastsinglerace": body = reply(races(null, 1)); break;
                case "carlastrace": body = reply(races(argument, Integer.MAX_VALUE)); break;
                case "carlastracenotime": body = reply(races(noTimeCar(argument), Integer.MAX_VALUE)); break;
                case "register":
                    synchronized (registrations) {
                        registrations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    }
                    body = new byte[0];
                    break;
                case "images": body = Files.readAllBytes(new File(new File(data, "images"), new File(argument).getName()).toPath()); break;
                default: body = null;
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] reply(String text) throws Exception {
        return encrypted(text).getBytes(StandardCharsets.UTF_8);
    }
}
