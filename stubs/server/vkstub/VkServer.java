// Stand-in for VK's servers (the API's method address, the sign-in pages and the audio files),
// which can't be reached here. A JDK HttpServer on a free loopback port, holding users, tokens,
// audios and videos in memory, seeded from vk-data.json beside this file; every video's thumbnail
// is the placeholder video.jpg beside it.
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkServer {

	private final HttpServer server;
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Long> logins = new HashMap<>();
	private final List<JSONObject> audios = new ArrayList<>();
	private final List<JSONObject> videos = new ArrayList<>();
	private final byte[] thumbnail;
	private long nextId = 1;

	public VkServer() throws IOException, JSONException {
		JSONObject data = new JSONObject(read(VkServer.class.getResourceAsStream("vk-data.json")));
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			tokens.put(user.getString("token"), user.getLong("id"));
			logins.put(user.getString("login"), user.getLong("id"));
		}
		JSONArray seed = data.getJSONArray("audios");
		for (int i = 0; i < seed.length(); i++) {
			audios.add(seed.getJSONObject(i));
			nextId = Math.max(nextId, seed.getJSONObject(i).getLong("id") + 1);
		}
		seed = data.getJSONArray("videos");
		for (int i = 0; i < seed.length(); i++)
			videos.add(seed.getJSONObject(i));
		thumbnail = VkServer.class.getResourceAsStream("video.jpg").readAllBytes();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/method/", this::method);
		server.createContext("/authorize", this::authorize);
		server.createContext("/blank.html", exchange -> send(exchange, 200, "text/html", new byte[0]));
		server.createContext("/audio/", this::file);
		server.createContext("/video/", this::thumbnail);
	}

	/** Starts serving and points the app's VK settings at this server. */
	public VkServer start() {
		server.start();
		System.setProperty("vk.api.url", base() + "method/");
		System.setProperty("vk.oauth.url", base());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The audios that a user's list holds now, in order. */
	public synchronized List<JSONObject> audiosOf(long owner) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject audio : audios)
			if (audio.optLong("owner_id") == owner)
				list.add(audio);
		return list;
	}

	private void method(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/method/".length());
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		JSONObject reply = new JSONObject();
		try {
			Long user = q.get("access_token") == null ? null : tokens.get(q.get("access_token"));
			if (user == null)
				reply.put("error", error(5, "User authorization failed: invalid access_token."));
			else
				reply.put("response", call(name, user, q));
		} catch (IllegalArgumentException e) {
			putError(reply, 100, "One of the parameters specified was missing or invalid: "
					+ e.getMessage());
		} catch (JSONException e) {
			putError(reply, 1, "Unknown error occurred");
		}
		send(exchange, 200, "application/json; charset=utf-8",
				reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized Object call(String name, long user, Map<String, String> q)
			throws JSONException {
		switch (name) {
		case "audio.get":
			return page(audiosOf(number(q, "owner_id", user)), q, this::audioItem);
		case "audio.search": {
			String text = q.getOrDefault("q", "").toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject audio : audios)
				if (audio.getString("artist").toLowerCase().contains(text)
						|| audio.getString("title").toLowerCase().contains(text))
					found.add(audio);
			return page(found, q, this::audioItem);
		}
		case "audio.add": {
			JSONObject source = find(number(q, "audio_id", -1), number(q, "owner_id", -1));
			JSONObject copy = new JSONObject(source.toString());
			copy.put("id", nextId++);
			copy.put("owner_id", user);
			audios.add(copy);
			return copy.getLong("id");
		}
		case "audio.delete": {
			long owner = number(q, "owner_id", user);
			if (owner != user)
				throw new IllegalArgumentException("owner_id");
			audios.remove(find(number(q, "audio_id", -1), owner));
			return 1;
		}
		case "video.get": {
			long owner = number(q, "owner_id", user);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject video : videos)
				if (video.getLong("owner_id") == owner)
					list.add(video);
			return page(list, q, this::videoItem);
		}
		default:
			// An unknown method gets error 100 here, while the VK API answers one with error 3,
			// Unknown method passed.
			throw new IllegalArgumentException("method " + name);
		}
	}

	interface Item {
		JSONObject of(JSONObject stored) throws JSONException;
	}

	private JSONObject page(List<JSONObject> list, Map<String, String> q, Item item)
			throws JSONException {
		int offset = (int) number(q, "offset", 0);
		int count = (int) number(q, "count", 100);
		JSONArray items = new JSONArray();
		for (int i = offset; i < list.size() && i < offset + count; i++)
			items.put(item.of(list.get(i)));
		return new JSONObject().put("count", list.size()).put("items", items);
	}

	private JSONObject audioItem(JSONObject audio) throws JSONException {
		String key = audio.getLong("owner_id") + "_" + audio.getLong("id");
		return new JSONObject().put("id", audio.getLong("id"))
				.put("owner_id", audio.getLong("owner_id")).put("artist", audio.get("artist"))
				.put("title", audio.get("title")).put("url", base() + "audio/" + key + ".mp3");
	}

	private JSONObject videoItem(JSONObject video) throws JSONException {
		String key = video.getLong("owner_id") + "_" + video.getLong("id");
		return new JSONObject().put("id", video.getLong("id"))
				.put("owner_id", video.getLong("owner_id")).put("title", video.get("title"))
				.put("duration", video.getLong("duration"))
				.put("player", base() + "video_ext.php?oid=" + video.getLong("owner_id")
						+ "&id=" + video.getLong("id"))
				.put("photo_320", base() + "video/" + key + ".jpg");
	}

	private JSONObject find(long id, long owner) {
		for (JSONObject audio : audios)
			if (audio.optLong("id") == id && audio.optLong("owner_id") == owner)
				return audio;
		throw new IllegalArgumentException("audio_id");
	}

	/** Issues a token for the user named by "login" (the first seeded user when none is named). */
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String redirect = q.get("redirect_uri");
		if (redirect == null) {
			send(exchange, 400, "text/plain", "redirect_uri missing".getBytes());
			return;
		}
		Long user = logins.get(q.getOrDefault("login", "ivan"));
		String fragment;
		if (user == null) {
			fragment = "error=access_denied&error_description=unknown+login";
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				tokens.put(token, user);
			}
			fragment = "access_token=" + token + "&expires_in=0&user_id=" + user;
		}
		// VK's own authorize address shows a sign-in form first; here the redirect comes at once,
		// choosing the user by the login parameter.
		exchange.getResponseHeaders().set("Location", redirect + "#" + fragment);
		send(exchange, 302, "text/html", new byte[0]);
	}

	/** An audio's file: as many bytes as its "size", made from its key. */
	private void file(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring("/audio/".length())
				.replace(".mp3", "");
		String[] parts = key.split("_");
		JSONObject audio;
		try {
			synchronized (this) {
				audio = find(Long.parseLong(parts[1]), Long.parseLong(parts[0]));
			}
		} catch (RuntimeException e) {
			send(exchange, 404, "text/plain", "not found".getBytes());
			return;
		}
		// The body is not real audio, though it is sent as audio/mpeg: the key's bytes repeat to
		// size bytes, 1024 when size is absent, so key 1001_5 with size 10 gives 1001_51001.
		byte[] body = new byte[audio.optInt("size", 1024)];
		byte[] seed = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < body.length; i++)
			body[i] = seed[i % seed.length];
		send(exchange, 200, "audio/mpeg", body);
	}

	/** A video's thumbnail (the address that videoItem gives): the same placeholder for each. */
	private void thumbnail(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/video/".length());
		for (JSONObject video : videos)
			if (name.equals(video.optLong("owner_id") + "_" + video.optLong("id") + ".jpg")) {
				send(exchange, 200, "image/jpeg", thumbnail);
				return;
			}
		send(exchange, 404, "text/plain", "not found".getBytes());
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message);
	}

	private static void putError(JSONObject reply, int code, String message) {
		try {
			reply.put("error", error(code, message));
		} catch (JSONException ignored) {
		}
	}

	private static long number(Map<String, String> q, String name, long fallback) {
		String value = q.get(name);
		try {
			return value == null ? fallback : Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(name);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1),
							StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
