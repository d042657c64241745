package com.x.base.core.project.connection;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;

/** Stand-in for the platform's HTTP client: a POST of a JSON body, the answer read with Gson; no caller sends heads. */
public class HttpConnection {
	/**
	 * heads is ignored here; the platform's client sets each entry as a request header.
	 */
	public static <T> T postAsObject(String address, Map<String, String> heads, String body, Class<T> cls) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, cls);
		}
	}
}
