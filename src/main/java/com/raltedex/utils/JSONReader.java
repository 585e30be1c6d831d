/*
 * Static helpers that POST a body to a URL and parse the reply as one JSON object. readJSON sends
 * a JSON string, optionally returning null at once when no network is connected. sendFile builds a
 * multipart/form-data body with a "json" part first, then one part per map, using its "key" entry
 * as field name and its "file" entry as the path. Both end in post, which gives null on any I/O or
 * parse failure.
 */
package com.raltedex.utils;

import android.content.Context;

import com.raltedex.network.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Each call gives the server's reply as JSON, or null on any failure. */
public class JSONReader {
	private static final String BOUNDARY = "----RaltedexBoundary";

	public static JSONObject readJSON(Context context, String url, String json, boolean checkNetwork) {
		if (checkNetwork && !NetworkManager.isNetworkConnected(context))
			return null;
		return post(url, "application/json; charset=utf-8", json.getBytes(UTF_8));
	}

	public static JSONObject sendFile(Context context, String url, String json, ArrayList<Map<String, String>> fileList) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(part("json", ""));
			body.write(json.getBytes(UTF_8));
			for (Map<String, String> fileItem : fileList) {
				// The regex strips everything up to the last slash, so "/sdcard/a/b.jpg" is sent
				// as filename "b.jpg".
				body.write(part(fileItem.get("key"), "; filename=\"" + fileItem.get("file").replaceAll(".*/", "") + "\""));
				body.write(readAll(new FileInputStream(fileItem.get("file"))));
			}
			// Each part() begins with CRLF, which ends the previous part's data; the closing
			// delimiter adds "--" after the boundary.
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
			return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] part(String name, String fileName) {
		return ("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + fileName + "\r\n\r\n").getBytes(UTF_8);
	}

	private static JSONObject post(String url, String contentType, byte[] body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.getOutputStream().write(body);
			// The reply is decoded as UTF-8 whatever charset the server declares; text that is not
			// a JSON object throws and gives null.
			return new JSONObject(new String(readAll(conn.getInputStream()), UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// With a non-empty buffer, read returns 0 never and -1 at the end, so the loop stops only
		// at end of stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
