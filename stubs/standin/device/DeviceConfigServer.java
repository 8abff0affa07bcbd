// Stand-in for the intercom device: its configuration socket on the Wi-Fi hotspot (CFWA JSON, CFWBC encrypted).
package standin.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import it.norbero.callforwarding_sdk.Crypt;

/**
 * The device's configuration service, reached by the installer wizard over the device's Wi-Fi
 * hotspot, where the device is the gateway. Two listeners, each serving one exchange per
 * connection: the request runs until the client shuts its output down, the answer until this side
 * closes.
 * <ul>
 * <li>CFWA (the app uses port 4759): a JSON text line, answered with one JSON line;</li>
 * <li>CFWBC (port 4760): the same JSON encrypted with {@link Crypt#encrypt}, answered encrypted.</li>
 * </ul>
 * The JSON is the app's configuration object: {@code action} 0 reads, 1 writes. A write stores
 * every field sent except the device's identity ({@code model}, {@code uid}) and its Wi-Fi scan
 * ({@code wifissidlist}, {@code wifiqualitylist}, {@code wifikeylist}). Both are answered with the
 * stored configuration plus identity and scan, with {@code action} 2 (response); any other action
 * with {@code action} 3 (error).
 */
public final class DeviceConfigServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] DEVICE_OWN = {"model", "uid", "wifissidlist", "wifiqualitylist", "wifikeylist"};

    private final IntercomDevice device;
    private final JsonObject configuration = new JsonObject();
    private final JsonArray ssids = new JsonArray();
    private final JsonArray qualities = new JsonArray();
    private final JsonArray keys = new JsonArray();
    private ServerSocket cfwa;
    private ServerSocket cfwbc;

    /** Factory settings: DHCP on Wi-Fi, nothing paired, the device's name, time zone Europe/Rome. */
    DeviceConfigServer(IntercomDevice device) {
        this.device = device;
        configuration.addProperty("name", device.getName());
        configuration.addProperty("login", "");
        configuration.addProperty("password", "");
        configuration.addProperty("dhcp", true);
        configuration.addProperty("eth", false);
        configuration.addProperty("ip", "");
        configuration.addProperty("gateway", "");
        configuration.addProperty("mask", "");
        configuration.addProperty("dns", "");
        configuration.addProperty("wifissid", "");
        configuration.addProperty("wifikey", "");
        configuration.addProperty("wifipassword", "");
        configuration.add("nowifibeginlist", new JsonArray());
        configuration.add("nowifiendlist", new JsonArray());
        configuration.addProperty("videoquality", 0);
        configuration.addProperty("lspVolume", 4);
        configuration.addProperty("timezone", "Europe/Rome");
    }

    /**
     * Listens on host (e.g. "127.0.0.1") for CFWA on cfwaPort and CFWBC on cfwbcPort; -1 leaves
     * that protocol off.
     */
    public synchronized void start(String host, int cfwaPort, int cfwbcPort) throws IOException {
        if (cfwaPort >= 0) cfwa = listen(host, cfwaPort, false);
        if (cfwbcPort >= 0) cfwbc = listen(host, cfwbcPort, true);
    }

    /** Closes the listeners. */
    public synchronized void stop() {
        for (ServerSocket server : new ServerSocket[] {cfwa, cfwbc}) {
            try {
                if (server != null) server.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        cfwa = null;
        cfwbc = null;
    }

    /** A network the device's Wi-Fi scan finds, listed in every answer (quality e.g. "80"). */
    public synchronized void addWifiNetwork(String ssid, String quality, String key) {
        ssids.add(ssid);
        qualities.add(quality);
        keys.add(key);
    }

    /** A copy of the stored configuration. */
    public synchronized JsonObject getConfiguration() {
        return configuration.deepCopy();
    }

    /** Sets a setting the device holds before the app reads it (e.g. "alarm", its alarm text). */
    public synchronized void set(String name, String value) {
        configuration.addProperty(name, value);
    }

    /** The value of a stored setting (e.g. "wifissid", "login"), or null. */
    public synchronized String get(String name) {
        JsonElement value = configuration.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    synchronized String answer(String requestText) {
        JsonObject request = JsonParser.parseString(requestText).getAsJsonObject();
        int action = request.has("action") ? request.get("action").getAsInt() : -1;
        if (action == 1) {
            for (Map.Entry<String, JsonElement> field : request.entrySet()) {
                if (!field.getKey().equals("action") && !isDeviceOwn(field.getKey())) {
                    configuration.add(field.getKey(), field.getValue().deepCopy());
                }
            }
        }
        JsonObject answer = configuration.deepCopy();
        answer.addProperty("action", action == 0 || action == 1 ? 2 : 3);
        answer.addProperty("model", device.getModel());
        answer.addProperty("uid", device.getUid());
        answer.add("wifissidlist", ssids.deepCopy());
        answer.add("wifiqualitylist", qualities.deepCopy());
        answer.add("wifikeylist", keys.deepCopy());
        return GSON.toJson(answer);
    }

    private static boolean isDeviceOwn(String name) {
        for (String own : DEVICE_OWN) {
            if (own.equals(name)) return true;
        }
        return false;
    }

    private ServerSocket listen(String host, int port, boolean encrypted) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        Thread thread = new Thread(() -> serve(server, encrypted), "device-config-" + port);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private void serve(ServerSocket server, boolean encrypted) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                byte[] request = readAll(client.getInputStream());
                String text = encrypted ? decrypt(request)
                        : new String(request, StandardCharsets.UTF_8).trim();
                String answer = answer(text);
                OutputStream out = client.getOutputStream();
                out.write(encrypted ? Crypt.encrypt(answer) : (answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                if (server.isClosed()) return;
            }
        }
    }

    private static String decrypt(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        Crypt.decrypt(data, text);
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) >= 0; ) all.write(buffer, 0, n);
        return all.toByteArray();
    }
}
