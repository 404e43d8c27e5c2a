/*
 * Wraps VK method calls over HTTP. Each public method passes a method name, a token and name/value
 * pairs to call. call builds the query with the API version, fetches the reply and turns a
 * top-level "error" object into a KException. Read methods hand the reply's response.items array
 * to the Audio or Video parser. Write methods return the bare "response" value as text. Methods
 * that take their own token use it, and fall back to the instance token when it is null.
 */
package com.elvaza.kate.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls VK's methods over HTTP. The method address is the setting "vk.api.url".
 */
public class Api {

	/**
	 * Sent as the v parameter of every call; LoginActivity also puts it in the sign-in address.
	 */
	public static final String VERSION = "5.131";

	/**
	 * Default token: getAudio, addAudio and deleteAudio always send it, and token() falls back to
	 * it.
	 */
	private final String access_token;
	/**
	 * Public because LoginActivity reads it through VkActivity.api as the client_id of the sign-in
	 * address.
	 */
	public final String api_id;

	public Api(String access_token, String api_id) {
		this.access_token = access_token;
		this.api_id = api_id;
	}

	/**
	 * count is a primitive int, so it is always sent; null ids and album are left out of the query
	 * by call.
	 */
	public ArrayList<Audio> getAudio(String audio_ids, Long owner_id, Long album_id, int count)
			throws IOException, JSONException, KException {
		JSONObject response = call("audio.get", access_token, "audio_ids", audio_ids,
				"owner_id", owner_id, "album_id", album_id, "count", count);
		return Audio.parseAudios(response.getJSONObject("response").getJSONArray("items"));
	}

	public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, Long count,
			Long offset, String access_token, String captcha_key)
			throws IOException, JSONException, KException {
		// token() prefers the argument, so passing null keeps the instance token.
		JSONObject response = call("audio.search", token(access_token), "q", q, "sort", sort,
				"lyrics", lyrics, "count", count, "offset", offset, "captcha_key", captcha_key);
		return Audio.parseAudios(response.getJSONObject("response").getJSONArray("items"));
	}

	public ArrayList<Video> getVideo(String videos, Long owner_id, Long album_id, String width,
			Long count, Long offset, String access_token)
			throws IOException, JSONException, KException {
		JSONObject response = call("video.get", token(access_token), "videos", videos,
				"owner_id", owner_id, "album_id", album_id, "width", width, "count", count,
				"offset", offset);
		return Video.parseVideos(response.getJSONObject("response").getJSONArray("items"));
	}

	/**
	 * @return the id of the added audio.
	 */
	public String addAudio(Long aid, Long oid, Long gid, String captcha_key, String captcha_sid)
			throws IOException, JSONException, KException {
		// Here the response is a bare value, not an object, so get returns it whatever its JSON
		// type and toString renders it as text.
		return call("audio.add", access_token, "audio_id", aid, "owner_id", oid, "group_id", gid,
				"captcha_key", captcha_key, "captcha_sid", captcha_sid).get("response").toString();
	}

	/**
	 * @return "1" once deleted.
	 */
	public String deleteAudio(Long aid, Long oid) throws IOException, JSONException, KException {
		return call("audio.delete", access_token, "audio_id", aid, "owner_id", oid)
				.get("response").toString();
	}

	/**
	 * Null passes through unchanged. "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;"
	 * rather than "<": only one layer of escaping is undone, as ParsersTest's page title checks.
	 */
	public static String unescape(String text) {
		if (text == null)
			return null;
		return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
				.replace("&gt;", ">").replace("<br>", "\n").replace("&amp;", "&");
	}

	private String token(String given) {
		return given != null ? given : access_token;
	}

	/**
	 * Pairs of name and value; a null value is left out.
	 */
	private static JSONObject call(String method, String token, Object... params)
			throws IOException, JSONException, KException {
		// Starting with the v pair lets every later pair be prefixed with '&'.
		StringBuilder query = new StringBuilder("v=").append(VERSION);
		if (token != null)
			query.append("&access_token=").append(URLEncoder.encode(token, "UTF-8"));
		// Walks the array two at a time: the even index is the name, appended as is, and the next
		// is the value, URL-encoded. For example, owner_id 5 adds "&owner_id=5", while a null
		// value adds nothing.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null)
				query.append('&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1].toString(), "UTF-8"));
		}
		// The base address must end with a slash, since the method name is appended directly, e.g.
		// ".../method/audio.get?v=5.131&...".
		URL url = new URL(System.getProperty("vk.api.url", "https://api.vk.com/method/")
				+ method + "?" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// HttpURLConnection's getInputStream throws IOException for statuses of 400 and above, so
		// only those replies reach the parser as an exception; disconnect runs on both paths.
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
		} finally {
			connection.disconnect();
		}
		// The whole body is decoded as UTF-8; a body that is not a JSON object throws
		// JSONException.
		JSONObject root = new JSONObject(body.toString("UTF-8"));
		JSONObject error = root.optJSONObject("error");
		if (error != null)
			throw new KException(error.optInt("error_code"), error.optString("error_msg"));
		return root;
	}
}
