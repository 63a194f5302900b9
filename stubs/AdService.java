// A plain stand-in of the ad service that the SDK calls: not the real service, only what the SDK's calls read.
// Ads, offers and the update come from stubs/ads.txt, pictures from stubs/pic/, every APK download is the bytes
// of stubs/sample.apk; reported events are printed and kept in `events`, points are kept in memory.
// It answers by path whatever the host; stubs/hosts maps the SDK's host names to 127.0.0.1.
// Alone (from the project root, as root for port 80): java stubs/AdService.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AdService {
	public static final List<Map<String, String>> ads = new ArrayList<>();
	public static final List<Map<String, String>> offers = new ArrayList<>();
	public static final Map<String, String> update = new LinkedHashMap<>();
	public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
	public static final Map<String, Integer> points = new ConcurrentHashMap<>();
	static final Map<String, String> secrets = new ConcurrentHashMap<>(); // app_code -> app_secretkey
	static final Set<String> credited = Collections.synchronizedSet(new HashSet<>());
	static int bannerTurn;
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("ad service stand-in listening on 127.0.0.1:80");
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		if (ads.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get("stubs/ads.txt"))) {
				if (line.startsWith("#") || line.isEmpty()) {
					continue;
				}
				String[] fields = line.split("\\|");
				Map<String, String> record = fields[0].equals("update") ? update : new LinkedHashMap<>();
				for (int i = 1; i < fields.length; i++) {
					record.put(fields[i].substring(0, fields[i].indexOf('=')), fields[i].substring(fields[i].indexOf('=') + 1));
				}
				if (fields[0].equals("ad")) {
					ads.add(record);
				} else if (fields[0].equals("offer")) {
					offers.add(record);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", AdService::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Forgets the recorded events, points and credits, and starts the banner turn again. */
	public static void reset() {
		events.clear();
		points.clear();
		credited.clear();
		bannerTurn = 0;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String call = path.substring(path.indexOf("/api/sdk/") < 0 ? 0 : path.indexOf("/api/sdk/") + 9);
		if (path.startsWith("/pic/") || path.startsWith("/apk/")) {
			byte[] file = Files.readAllBytes(Paths.get(path.startsWith("/pic/") ? "stubs" + path : "stubs/sample.apk"));
			send(ex, "application/octet-stream", file);
			return;
		}
		if (path.startsWith("/page/")) {
			send(ex, "text/html", ("<h3>Ad page " + path + "</h3>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> p = params(ex);
		String answer = "{\"state\":\"error\"}";
		if (p == null) {
			System.out.println("refused " + call + ": no key decodes its data");
		} else if (call.equals("connect")) {
			secrets.put(p.get("app_code"), p.get("app_secretkey"));
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + md5(p.get("app_code") + System.nanoTime()).substring(0, 12) + "; Path=/");
			answer = success("{\"enabled\":\"true\",\"update\":" + json(update) + "}");
		} else if (call.equals("ad/get") && !ads.isEmpty()) {
			answer = success(json(ads.get(bannerTurn++ % ads.size())));
		} else if (call.equals("intercut/get") && !ads.isEmpty()) {
			List<String> list = new ArrayList<>();
			ads.forEach(ad -> list.add(json(ad)));
			answer = success("[" + String.join(",", list) + "]");
		} else if (call.contains("stat/")) {
			p.put("event", call.replace("stat/", ""));
			p.put("cookie", String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			events.add(p);
			System.out.println("event " + p.get("event") + " ad_id=" + p.get("ad_id") + " user=" + p.get("point_user_id"));
			answer = call.equals("wallboard/stat/installed") || call.equals("wallboard/stat/actived") ? credit(p, call.endsWith("installed")) : success("{}");
		} else if (call.startsWith("wallboard/point/")) {
			String user = p.get("point_user_id");
			int total = points.getOrDefault(user, 0);
			int point = p.containsKey("point") ? Integer.parseInt(p.get("point")) : 0;
			if (call.equals("wallboard/point/award")) {
				total += point;
			} else if (call.equals("wallboard/point/spend")) {
				total -= point;
			}
			if (total >= 0) {
				points.put(user, total);
				answer = success("{\"point\":" + total + "}");
			}
		} else if (call.equals("wallboard")) {
			StringBuilder page = new StringBuilder("<html><body><h3>Offers</h3><script>var offers = [");
			for (Map<String, String> offer : offers) {
				page.append(offerJson(offer)).append(",");
			}
			page.append("];</script>");
			for (int i = 0; i < offers.size(); i++) {
				page.append("<p>").append(offers.get(i).get("app_name")).append(": ").append(offers.get(i).get("point"))
						.append(" <button onclick=\"wallboard.dispatch('download', JSON.stringify(offers[").append(i)
						.append("]))\">Download</button></p>");
			}
			send(ex, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, "application/json", answer.getBytes(StandardCharsets.UTF_8));
	}

	// An offer's installed or actived report: its points the first time for that ad and user, else none.
	static String credit(Map<String, String> p, boolean installed) {
		String user = p.get("point_user_id");
		int point = 0;
		for (Map<String, String> offer : offers) {
			if (offer.get("ad_id").equals(p.get("ad_id"))) {
				point = Integer.parseInt(installed ? offer.get("install") : offer.get("active").split(",")[0]);
			}
		}
		boolean first = point > 0 && credited.add(user + "/" + p.get("ad_id") + "/" + installed);
		int balance = points.merge(user, first ? point : 0, Integer::sum);
		return success("{\"return_point\":\"" + first + "\",\"point\":" + point + ",\"balance_point\":" + balance
				+ ",\"verifycode\":\"" + md5(user + p.get("ad_id") + installed).substring(0, 8) + "\"}");
	}

	public static String offerJson(Map<String, String> offer) {
		Map<String, String> fields = new LinkedHashMap<>(offer);
		String steps = "{\"install\":" + fields.remove("install") + ",\"active\":[" + fields.remove("active") + "]}";
		String json = json(fields);
		return json.substring(0, json.length() - 1) + ",\"steps_point\":" + steps + "}";
	}

	static String json(Map<String, String> fields) {
		List<String> pairs = new ArrayList<>();
		fields.forEach((k, v) -> pairs.add("\"" + k + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
		return "{" + String.join(",", pairs) + "}";
	}

	static String success(String data) {
		return "{\"state\":\"success\",\"data\":" + data + "}";
	}

	// The request's parameters: plain from the query, or from its data= that the SDK encodes with the device id
	// (the imei header) before the app has connected, and with the app's secret key after; null when no key fits.
	static Map<String, String> params(HttpExchange ex) {
		Map<String, String> query = split(ex.getRequestURI().getRawQuery());
		if (!query.containsKey("data")) {
			return query;
		}
		List<String> keys = new ArrayList<>(secrets.values());
		keys.add(0, ex.getRequestHeaders().getFirst("imei"));
		for (String key : keys) {
			String plain = key == null ? null : authcodeDecode(query.get("data"), key);
			if (plain != null) {
				return split(plain);
			}
		}
		return null;
	}

	static Map<String, String> split(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.indexOf('=') > 0) {
				map.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	// The decoding direction of the SDK's CryptoHelper.authcodeEncode; null when the md5 check fails.
	static String authcodeDecode(String data, String key) {
		try {
			String k = md5(key);
			String keya = md5(k.substring(0, 16));
			String keyb = md5(k.substring(16, 32));
			String cryptkey = keya + md5(keya + data.substring(0, 4));
			byte[] in = Base64.getDecoder().decode(data.substring(4));
			int[] box = new int[256];
			for (int i = 0; i < 256; i++) {
				box[i] = i;
			}
			for (int i = 0, j = 0; i < 256; i++) {
				j = (j + box[i] + cryptkey.charAt(i % 64)) % 256;
				int tmp = box[i];
				box[i] = box[j];
				box[j] = tmp;
			}
			byte[] out = new byte[in.length];
			for (int i = 0, a = 0, j = 0; i < in.length; i++) {
				a = (a + 1) % 256;
				j = (j + box[a]) % 256;
				int tmp = box[a];
				box[a] = box[j];
				box[j] = tmp;
				out[i] = (byte) (in[i] ^ box[(box[a] + box[j]) % 256]);
			}
			String plain = new String(out, StandardCharsets.UTF_8);
			String text = plain.substring(26);
			return plain.startsWith("0000000000") && plain.substring(10, 26).equals(md5(text + keyb).substring(0, 16)) ? text : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
