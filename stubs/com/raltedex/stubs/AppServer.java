/*
 * Answers the app's JSON POSTs at "/" and serves share pictures at any path ending in a share id,
 * using the JDK HttpServer. Accounts, seed texts and optional pictures are read from the stubs
 * folder; shares then live in memory, numbered from 1. login, addshare, sharedetail (which also
 * bumps hot) and sharelist (keyword filter, newest first or by hot, pageSize per page) get
 * answers; other acts get return 0.
 */
package com.raltedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import javax.imageio.ImageIO;

import org.json.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's web server on localhost: the JSON that the app POSTs to server_url, and the pictures.
 * Accounts (a sign-in stand-in) come from stubs/accounts.json; shares from stubs/shares.json and stubs/pictures/N.png.
 */
public class AppServer {
	private final HttpServer server;
	private final int pageSize;
	private final JSONObject accounts;
	private final List<JSONObject> shares = new ArrayList<>();
	private final Map<String, byte[]> pictures = new HashMap<>();

	public AppServer(int port, int pageSize) throws Exception {
		this.pageSize = pageSize;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		accounts = new JSONObject(read("stubs/accounts.json"));
		JSONArray seed = new JSONArray(read("stubs/shares.json"));
		for (int i = 0; i < seed.length(); i++) {
			Path picture = Paths.get("stubs/pictures", (i + 1) + ".png");
			addShare(new JSONObject().put("content", seed.getString(i)), Files.exists(picture) ? Files.readAllBytes(picture) : null);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply = pictures.get(path.substring(path.lastIndexOf('/') + 1));
		if (path.equals("/"))
			try {
				reply = answer(exchange).toString().getBytes(UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
			}
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null)
			exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private JSONObject answer(HttpExchange exchange) throws Exception {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> parts = new HashMap<>();
		if (contentType.startsWith("multipart/form-data")) {
			Matcher part = Pattern.compile("name=\"(\\w+)\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(contentType.replaceAll(".*boundary=", "")),
					Pattern.DOTALL).matcher(new String(body, ISO_8859_1));
			while (part.find())
				parts.put(part.group(1), part.group(2).getBytes(ISO_8859_1));
			body = parts.get("json");
		}
		JSONObject req = new JSONObject(new String(body, UTF_8));
		JSONObject account = accounts.optJSONObject(req.optString("email"));
		boolean signedIn = account != null && account.getString("pwd").equals(req.optString("pwd"));
		switch (req.optString("act")) {
		case "login":
			return signedIn ? reply(1, "登录成功").put("user_id", account.getInt("user_id")) : reply(0, "邮箱或密码错误");
		case "addshare":
			if (!signedIn)
				return reply(0, "邮箱或密码错误");
			addShare(req, parts.get("image_1"));
			return reply(1, "发表成功");
		case "sharedetail":
			for (JSONObject share : shares)
				if (share.getInt("share_id") == req.optInt("share_id"))
					return reply(1, "").put("item", share.put("hot", share.getInt("hot") + 1));
			return reply(0, "分享不存在");
		case "sharelist":
			List<JSONObject> found = new ArrayList<>();
			for (int i = shares.size() - 1; i >= 0; i--)
				if (shares.get(i).getString("content").contains(req.optString("keywords")))
					found.add(shares.get(i));
			if (req.optInt("is_hot") == 1)
				found.sort(Comparator.comparingInt(share -> -share.optInt("hot")));
			int from = Math.min((req.optInt("page", 1) - 1) * pageSize, found.size());
			return reply(1, "").put("page", new JSONObject().put("page_total", Math.max(1, (found.size() + pageSize - 1) / pageSize)))
					.put("item", new JSONArray(found.subList(from, Math.min(from + pageSize, found.size()))));
		}
		return reply(0, "未知请求");
	}

	private static JSONObject reply(int done, String info) throws Exception {
		return new JSONObject().put("return", done).put("info", info);
	}

	private void addShare(JSONObject req, byte[] picture) throws Exception {
		String id = String.valueOf(shares.size() + 1);
		BufferedImage image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
		if (image != null)
			pictures.put(id, picture);
		shares.add(new JSONObject().put("share_id", shares.size() + 1).put("content", req.getString("content"))
				.put("cate_type", req.optString("cate_type")).put("source", req.optString("source")).put("hot", 0)
				.put("image", image == null ? "" : "http://localhost:" + getPort() + "/pictures/" + id)
				.put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight()));
	}

	public static void main(String[] args) throws Exception {
		new AppServer(8080, 10);
	}
}
