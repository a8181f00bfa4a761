// Stand-in for the app's backend (open.service.example, open.social.example, api.app.example),
// its image host and the geolocation service at www.google.com/loc/json, none of which can be had
// here. It answers from stubs/server/backend.json and the PNGs in stubs/server/img on 127.0.0.1,
// and start() points the JVM's http proxy setting at it, so the app's own URLs reach it unchanged.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class Backend {
	static final String DIR = "stubs/server";
	/** The keys of a People as the app reads them. */
	static final String[] FIELDS = {"username", "province", "verified", "friends_count", "city", "headline", "gender", "id",
			"followers_count", "avatar", "statuses_count", "matle", "bi_followers_count", "email", "dist2_count"};

	static HttpServer server;
	static JSONObject data;
	static Map<String, JSONObject> people;
	static int shared = 0;

	static class Failure extends Exception {
		final int code;

		Failure(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Loads the data afresh and starts the server once; the JVM's http proxy points at it. */
	public static synchronized void start() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "backend.json")), StandardCharsets.UTF_8));
		people = new LinkedHashMap<String, JSONObject>();
		JSONArray a = data.getJSONArray("people");
		for (int i = 0; i < a.length(); i ++)
			people.put(a.getJSONObject(i).getString("email"), a.getJSONObject(i));
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Backend::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** The stored person with this uid (its posts and their comments included). */
	public static synchronized JSONObject person(String uid) {
		return people.get(uid);
	}

	static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Path image = Paths.get(DIR, "img", path.substring(path.lastIndexOf('/') + 1));
		byte[] out;
		int code = 200;
		String type = "application/json; charset=utf-8";
		synchronized (Backend.class) {
			String answer;
			try {
				answer = answer(host + path, q, body);
			} catch (Failure f) {
				answer = "{\"error_code\": " + f.code + ", \"error_msg\": \"" + f.getMessage() + "\"}";
			} catch (Exception e) {
				answer = "{\"error_code\": 10008, \"error_msg\": \"参数错误\"}";
			}
			if (answer != null) {
				out = answer.getBytes(StandardCharsets.UTF_8);
			} else if (imageUrls().contains("http://" + host + path) && Files.exists(image)) {
				out = Files.readAllBytes(image);
				type = "image/png";
			} else {
				out = "{}".getBytes(StandardCharsets.UTF_8);
				code = 404;
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static String answer(String url, Map<String, String> q, String body) throws Exception {
		switch (url) {
		case "open.service.example/profile/nearby":
			return nearby(q);
		case "open.service.example/profile/friends":
			return users(page(relations(accounts(q), true), q), null);
		case "open.service.example/profile/idol":
			return users(page(relations(accounts(q), false), q), null);
		case "open.service.example/itr/weibo":
			return weibo(q);
		case "open.service.example/itr/sayhi":
			return sayHi(q, body);
		case "open.social.example/share/friends":
		case "open.social.example/share/paths":
		case "open.social.example/share/tags":
		case "open.social.example/share/titles":
			return share(q);
		case "open.social.example/profile/closedfriends":
			return closedFriends(q);
		case "open.social.example/profile/path":
			return path(q);
		case "api.app.example/profile/tags":
			return tags(q);
		case "api.app.example/profile/title":
			return titles(q);
		case "www.google.com/loc/json":
			return locate(body);
		}
		return null;
	}

	static Set<String> imageUrls() {
		Set<String> urls = new LinkedHashSet<String>();
		for (JSONObject p : people.values()) {
			urls.add(p.optString("avatar"));
			JSONArray posts = p.optJSONArray("posts");
			for (int i = 0; i < posts.length(); i ++)
				urls.add(posts.optJSONObject(i).optString("image_url"));
		}
		return urls;
	}

	/** The signed-in accounts named by luid, joined by ",". */
	static List<JSONObject> accounts(Map<String, String> q) throws Failure {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String uid : String.valueOf(q.get("luid")).split(","))
			list.add(known(uid));
		return list;
	}

	static JSONObject known(String uid) throws Failure {
		JSONObject p = people.get(uid);
		if (p == null)
			throw new Failure(20003, "用户不存在");
		return p;
	}

	static JSONObject target(Map<String, String> q) throws Failure {
		accounts(q);
		return known(q.get("tuid"));
	}

	static Set<String> follows(JSONObject p) throws JSONException {
		Set<String> set = new LinkedHashSet<String>();
		JSONArray a = p.getJSONArray("follows");
		for (int i = 0; i < a.length(); i ++)
			set.add(a.getString(i));
		return set;
	}

	/** The people who follow p back and whom p follows, in data order. */
	static List<JSONObject> mutual(JSONObject p) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String uid : follows(p))
			if (people.containsKey(uid) && follows(people.get(uid)).contains(p.getString("email")))
				list.add(people.get(uid));
		return list;
	}

	/** Mutual friends of the accounts, or (friends false) those they follow who don't follow back. */
	static List<JSONObject> relations(List<JSONObject> accounts, boolean friends) throws JSONException {
		Set<JSONObject> mutual = new LinkedHashSet<JSONObject>(), followed = new LinkedHashSet<JSONObject>();
		for (JSONObject a : accounts) {
			mutual.addAll(mutual(a));
			for (String uid : follows(a))
				if (people.containsKey(uid))
					followed.add(people.get(uid));
		}
		followed.removeAll(mutual);
		List<JSONObject> list = new ArrayList<JSONObject>(friends ? mutual : followed);
		list.removeAll(accounts);
		return list;
	}

	static List<JSONObject> page(List<JSONObject> list, Map<String, String> q) {
		int size = Integer.parseInt(q.get("pagesize")), from = (Integer.parseInt(q.get("page")) - 1) * size;
		return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
	}

	static JSONObject user(JSONObject p) throws JSONException {
		JSONObject u = new JSONObject();
		for (String f : FIELDS)
			u.put(f, p.get(f));
		return u;
	}

	static String users(List<JSONObject> list, Map<JSONObject, Long> distance) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject p : list) {
			JSONObject u = user(p);
			if (distance != null)
				u.put("distance", distance.get(p));
			a.put(u);
		}
		return new JSONObject().put("users", a).toString();
	}

	static String nearby(Map<String, String> q) throws Exception {
		List<JSONObject> accounts = accounts(q);
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
			throw new Failure(20001, "无法获取您的位置");
		String gender = q.containsKey("gender") ? q.get("gender") : "A";
		final Map<JSONObject, Long> distance = new HashMap<JSONObject, Long>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : people.values())
			if (p.has("lat") && !accounts.contains(p) && ("A".equals(gender) || gender.equals(p.getString("gender")))) {
				distance.put(p, metres(lat, lon, p.getDouble("lat"), p.getDouble("lon")));
				list.add(p);
			}
		Collections.sort(list, (a, b) -> Long.compare(distance.get(a), distance.get(b)));
		return users(page(list, q), distance);
	}

	static long metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	static String weibo(Map<String, String> q) throws Exception {
		JSONArray posts = target(q).getJSONArray("posts"), a = new JSONArray();
		for (int i = 0; i < posts.length() && i < Integer.parseInt(q.get("count")); i ++) {
			JSONObject p = posts.getJSONObject(i);
			a.put(new JSONObject().put("id", p.get("id")).put("text", p.get("text"))
					.put("create_date", p.get("create_date")).put("image_url", p.get("image_url")));
		}
		return new JSONObject().put("data", a).toString();
	}

	static String sayHi(Map<String, String> q, String body) throws Exception {
		JSONObject from = accounts(q).get(0);
		JSONArray posts = target(q).getJSONArray("posts");
		for (int i = 0; i < posts.length(); i ++) {
			JSONObject p = posts.getJSONObject(i);
			if (p.getString("id").equals(q.get("id"))) {
				if (!p.has("comments"))
					p.put("comments", new JSONArray());
				String comment = URLDecoder.decode(body.startsWith("comment=") ? body.substring(8) : body, "UTF-8");
				p.getJSONArray("comments").put(new JSONObject().put("uid", from.getString("email")).put("text", comment));
				return "{\"result\": \"success\"}";
			}
		}
		throw new Failure(20101, "微博不存在");
	}

	/** The shared text becomes the first account's newest post. */
	static String share(Map<String, String> q) throws Exception {
		JSONObject from = accounts(q).get(0);
		target(q);
		String content = q.get("content");
		if (content == null || content.length() < 1 || content.length() > 140)
			throw new Failure(20019, "内容须为1到140个字");
		JSONArray posts = from.getJSONArray("posts"), now = new JSONArray();
		now.put(new JSONObject().put("id", from.getString("id") + "s" + (++ shared)).put("text", content)
				.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())).put("image_url", ""));
		for (int i = 0; i < posts.length(); i ++)
			now.put(posts.get(i));
		from.put("posts", now);
		from.put("statuses_count", now.length());
		return "{\"result\": \"success\"}";
	}

	static String closedFriends(Map<String, String> q) throws Exception {
		JSONObject t = target(q);
		final List<JSONObject> friends = mutual(t);
		final Map<JSONObject, Integer> common = new HashMap<JSONObject, Integer>();
		for (JSONObject f : friends) {
			List<JSONObject> theirs = mutual(f);
			theirs.retainAll(friends);
			common.put(f, theirs.size());
		}
		List<JSONObject> list = new ArrayList<JSONObject>(friends);
		Collections.sort(list, (a, b) -> common.get(b) - common.get(a));
		return users(list.subList(0, Math.min(15, list.size())), null);
	}

	/** Breadth-first over mutual follows from the first account to tuid, at most 4 hops. */
	static String path(Map<String, String> q) throws Exception {
		JSONObject from = accounts(q).get(0), to = target(q);
		Map<JSONObject, Integer> hops = new HashMap<JSONObject, Integer>();
		Map<JSONObject, List<JSONObject>> before = new HashMap<JSONObject, List<JSONObject>>();
		List<JSONObject> layer = new ArrayList<JSONObject>();
		layer.add(from);
		hops.put(from, 0);
		for (int d = 1; d <= 4 && !hops.containsKey(to) && !layer.isEmpty(); d ++) {
			List<JSONObject> next = new ArrayList<JSONObject>();
			for (JSONObject p : layer)
				for (JSONObject f : mutual(p)) {
					if (!hops.containsKey(f)) {
						hops.put(f, d);
						before.put(f, new ArrayList<JSONObject>());
						next.add(f);
					}
					if (hops.get(f) == d)
						before.get(f).add(p);
				}
			layer = next;
		}
		int degree = hops.containsKey(to) ? hops.get(to) : -1;
		List<List<JSONObject>> paths = new ArrayList<List<JSONObject>>();
		if (degree > 0)
			walk(to, from, new ArrayList<JSONObject>(), before, paths);
		JSONArray page = new JSONArray();
		int index = Integer.parseInt(q.get("index"));
		for (int i = index * 3; i < index * 3 + 3 && i < paths.size(); i ++) {
			JSONArray a = new JSONArray();
			for (JSONObject p : paths.get(i))
				a.put(user(p));
			page.put(a);
		}
		return new JSONObject().put("login_user", user(from)).put("total_cnt", paths.size())
				.put("degree", degree).put("paths", page).toString();
	}

	/** Collects each shortest path back from p to the start, keeping the people between the ends. */
	static void walk(JSONObject p, JSONObject start, List<JSONObject> tail, Map<JSONObject, List<JSONObject>> before, List<List<JSONObject>> paths) {
		for (JSONObject b : before.get(p)) {
			if (b == start) {
				paths.add(tail);
			} else {
				List<JSONObject> longer = new ArrayList<JSONObject>();
				longer.add(b);
				longer.addAll(tail);
				walk(b, start, longer, before, paths);
			}
		}
	}

	static String tags(Map<String, String> q) throws Exception {
		JSONObject t = target(q);
		return new JSONObject().put("sina_tags", t.get("sina_tags")).put("public_tags", t.get("public_tags"))
				.put("friend_tags", t.get("friend_tags")).toString();
	}

	/** Industries and job titles counted over tuid's friends, largest first. */
	static String titles(Map<String, String> q) throws Exception {
		List<JSONObject> friends = mutual(target(q));
		return new JSONObject().put("title", count(friends, "industry")).put("sub_title", count(friends, "matle")).toString();
	}

	static JSONArray count(List<JSONObject> list, String key) throws JSONException {
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (JSONObject p : list) {
			String k = p.getString(key);
			counts.put(k, counts.containsKey(k) ? counts.get(k) + 1 : 1);
		}
		List<String> keys = new ArrayList<String>(counts.keySet());
		Collections.sort(keys, (a, b) -> counts.get(b) - counts.get(a));
		JSONArray a = new JSONArray();
		for (String k : keys)
			a.put(new JSONArray().put(k).put(counts.get(k)));
		return a;
	}

	/** The mean position of the known Wi-Fi access points and cells in the query. */
	static String locate(String body) throws JSONException {
		JSONObject req = new JSONObject(body);
		double lat = 0, lon = 0;
		int n = 0;
		JSONArray wifi = req.optJSONArray("wifi_towers"), cells = req.optJSONArray("cell_towers");
		JSONArray knownWifi = data.getJSONArray("wifi"), knownCells = data.getJSONArray("cells");
		for (int i = 0; wifi != null && i < wifi.length(); i ++)
			for (int j = 0; j < knownWifi.length(); j ++)
				if (knownWifi.getJSONObject(j).getString("mac_address").equals(wifi.getJSONObject(i).optString("mac_address"))) {
					lat += knownWifi.getJSONObject(j).getDouble("lat");
					lon += knownWifi.getJSONObject(j).getDouble("lon");
					n ++;
				}
		for (int i = 0; cells != null && i < cells.length(); i ++)
			for (int j = 0; j < knownCells.length(); j ++) {
				JSONObject c = knownCells.getJSONObject(j), r = cells.getJSONObject(i);
				if (c.getInt("cell_id") == r.optInt("cell_id") && c.getInt("location_area_code") == r.optInt("location_area_code")) {
					lat += c.getDouble("lat");
					lon += c.getDouble("lon");
					n ++;
				}
			}
		if (n == 0)
			return "{}";
		// The accuracy is fixed at 100 here, whereas Google's geolocation service gave an estimate
		// that depended on the towers it matched.
		return String.format(Locale.ROOT, "{\"location\": {\"latitude\": %.6f, \"longitude\": %.6f, \"accuracy\": 100}}", lat / n, lon / n);
	}
}
