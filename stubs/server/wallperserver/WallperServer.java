/*
 * Stand-in for the Wallper server and its cloud store, which can't be had here: a small HTTP server
 * on localhost. It reads people from people.txt in a data folder, keeps likes while it runs,
 * answers the follower list and the like call, and serves each wallpaper file at the cloud paths
 * that Common builds (the same file for the row image and the full-size one).
 */
package wallperserver;

import com.prisanex.apps.Common.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WallperServer {
    /** phone -> {phone, name, wallpaper file or "", last update or ""} */
    private final Map<String, String[]> people = new LinkedHashMap<>();
    /** follower phone -> phones of the users who like that follower's wallpaper */
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final File folder;
    private final HttpServer server;

    public WallperServer(File folder, int port) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(new File(folder, "people.txt").toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] person = line.split("\\|", -1);
                people.put(person[0], person);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(Common.RESTFUL_EXTRA, this::sendAnswer);
        server.createContext(Common.CLOUD_WALLPAPERS, this::sendWallpaper);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The follower list and the like call, each a JSON body answered with JSON. */
    private void sendAnswer(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = exchange.getRequestURI().getPath().endsWith(Common.RESTFUL_API_GET_FOLLOWERS)
                    ? followers(request.getString("user_phone")) : setLike(request);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    /** Everyone but the user, with each wallpaper's like count and whether the user likes it. */
    private JSONObject followers(String userPhone) throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] person : people.values()) {
            if (person[0].equals(userPhone)) {
                continue;
            }
            Set<String> likedBy = likes.getOrDefault(person[0], new HashSet<>());
            data.put(new JSONObject()
                    .put("follower_name", person[1])
                    .put("follower_phone", person[0])
                    .put("wallpaper_link", person[2].isEmpty() ? "" : Common.CLOUD_WALLPAPERS + person[0] + ".jpg")
                    .put("like_count", String.valueOf(likedBy.size()))
                    .put("has_liked", likedBy.contains(userPhone) ? Common.FOLLOWER_LIKED : Common.FOLLOWER_NOT_LIKED)
                    .put("wallpaper_last_update", person[3]));
        }
        return new JSONObject().put("success", "1").put("data", data);
    }

    /** like_status "1" adds the user's like and "0" takes it back; an unknown phone answers "0". */
    private JSONObject setLike(JSONObject request) throws JSONException {
        String userPhone = request.getString("user_phone");
        String followerPhone = request.getString("follower_phone");
        if (!people.containsKey(userPhone) || !people.containsKey(followerPhone)) {
            return new JSONObject().put("success", "0");
        }
        Set<String> likedBy = likes.computeIfAbsent(followerPhone, phone -> new HashSet<>());
        if (request.getString("like_status").equals(Common.FOLLOWER_LIKED)) {
            likedBy.add(userPhone);
        } else {
            likedBy.remove(userPhone);
        }
        return new JSONObject().put("success", "1").put("data", likedBy.size());
    }

    /** .../<phone>.jpg, under CLOUD_WALLPAPERS or CLOUD_WALLPAPERS_ORIG: that person's file. */
    private void sendWallpaper(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        String[] person = people.get(name.replaceFirst("\\.jpg$", ""));
        if (person == null || person[2].isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(exchange, Files.readAllBytes(new File(folder, person[2]).toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
