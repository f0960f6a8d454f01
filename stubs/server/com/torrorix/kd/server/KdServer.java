/*
 * Stand-in for the app's server (not the real server, which can't be had): a small HTTP server on
 * this machine answering every path the app calls, in the plain-text formats the app parses
 * (records split by "#", fields by ",", the payload ends with "#|"), computed from the requests and
 * the data set in stubs/server/data/. What the app writes (accounts, private values, check codes,
 * feedback, generated-remote history) is kept in memory. Images and .bin code files are generated.
 * start() points the app at it through the system property kd.server (read by HttpUtil.resolve).
 */
package com.torrorix.kd.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class KdServer {
	/** Columns of remotes.txt. */
	private static final int R_ID = 0, R_BRAND = 1, R_PART = 2, R_KDVER = 3, R_MHZ = 4, R_TYPE = 5, R_FCC = 6,
			R_EXTRA = 7, R_HELP = 8, R_CHIP = 9, R_BUTTONS = 10, R_GRADE = 11, R_UPDATED = 12, R_VERSION = 13,
			R_MOD = 14, R_PULSE = 15, R_FLAGS = 16;
	/** Columns of users.txt (and of accounts registered later). */
	private static final int U_ID = 0, U_NAME = 1, U_PWD = 2, U_TYPE = 3, U_STATUS = 4;

	/** Secure-mode signature the device checks at bytes 3885..3890 (the app's ProtocolCodes.SECURE_MODE_MARK). */
	private static final byte[] SECURE_SIGNATURE = { 0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5 };
	/** A check code is good for ten minutes. */
	private static final long CODE_LIFE_MS = 10 * 60 * 1000;
	/** Check codes a user may ask for in one day. */
	private static final int CODES_PER_DAY = 100;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter SLASH_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	private record Code(String value, long issued) {}
	private record Feedback(int id, String userId, String keyId, String nick, String icon, String content,
			String keyUpTime, String time) {}
	private record Use(String userId, String keyId, LocalDateTime time, String os) {}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
	private final Random random = new Random();

	/** "userId,keyId" -> kdNo, personal note, custom part no, retail price. */
	private final Map<String, String[]> privateValues = new HashMap<String, String[]>();
	/** "userId,keyId" -> the last check code issued. */
	private final Map<String, Code> codes = new HashMap<String, Code>();
	/** "userId,date" -> check codes issued that day. */
	private final Map<String, Integer> codeCounts = new HashMap<String, Integer>();
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();
	private final List<Use> uses = new ArrayList<Use>();
	/** Requests whose path and query contain this text go unanswered (see failing). */
	private volatile String failing = null;
	/** Requests whose path and query contain this text get this body instead, or 404 when it is null (see answer). */
	private volatile String answered = null;
	private volatile byte[] answer = null;

	private KdServer() throws IOException {
		File dir = new File(System.getProperty("user.dir"), "stubs/server/data");
		for (String name : new String[] { "brands", "remotes", "users", "cities", "dealers", "adverts", "products",
				"videos", "push", "appdata", "sysfiles", "firmware" }) {
			List<String[]> rows = new ArrayList<String[]>();
			for (String line : Files.readAllLines(new File(dir, name + ".txt").toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\|", -1);
				for (int i = 0; i < fields.length; i++) {
					fields[i] = fields[i].equals("-") ? "" : fields[i];
				}
				rows.add(fields);
			}
			data.put(name, rows);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts the server on a free loopback port and points the app at it (system property kd.server). */
	public static KdServer start() {
		try {
			KdServer server = new KdServer();
			server.http.start();
			System.setProperty("kd.server", server.url());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
	}

	/** Base URL, e.g. http://127.0.0.1:40123 */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** From now on, requests whose path and query (lower case) contain the text are dropped unanswered, as on a lost connection; null answers all again. */
	public void failing(String text) {
		failing = text;
	}

	/** From now on, requests whose path and query (lower case) contain the text are answered with the body, or not found when it is null. */
	public void answer(String text, byte[] body) {
		answered = text;
		answer = body;
	}

	/** Stops the server and clears kd.server. */
	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		System.clearProperty("kd.server");
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
		if (failing != null && ex.getRequestURI().toString().toLowerCase(Locale.ROOT).contains(failing)) {
			ex.close();
			return;
		}
		try {
			Map<String, String> p = params(ex);
			synchronized (this) {
				body = reply(path, p);
			}
		} catch (RuntimeException e) {
			body = text("-1");
		}
		if (answered != null && ex.getRequestURI().toString().toLowerCase(Locale.ROOT).contains(answered)) {
			body = answer;
		}
		String type = path.contains("/sysfile2/") ? "application/octet-stream"
				: path.endsWith(".png") ? "image/png"
				: path.endsWith(".html") ? "text/html; charset=utf-8"
				: path.endsWith("/json") ? "application/json; charset=utf-8"
				: path.endsWith(".aspx") ? "text/plain; charset=utf-8" : "application/octet-stream";
		int status = 200;
		if (body == null) {
			status = 404;
			type = "text/plain; charset=utf-8";
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply for a lower-cased path, or null for 404. */
	private byte[] reply(String path, Map<String, String> p) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		String id = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		if (dir.endsWith("/kdimg/brand/")) {
			return row("brands", 0, id) == null ? null : png(name);
		} else if (dir.endsWith("/kdimg/key/")) {
			return remote(id) == null ? null : png(name);
		} else if (dir.endsWith("/kdimg/product/")) {
			return row("adverts", 0, id) == null && row("products", 0, id) == null && row("videos", 0, id) == null
					? null : png(name);
		} else if (dir.endsWith("/kdimg/appdata/")) {
			return row("appdata", 0, id) == null ? null : png(name);
		} else if (dir.endsWith("/kdimg/codedata/")) {
			return remote(id) == null ? null : codeData(remote(id));
		} else if (dir.endsWith("/kdimg/sysfile2/")) {
			return sysFile(id, name.substring(name.lastIndexOf('.') + 1));
		} else if (path.equals("/maps/api/geocode/json")) {
			return geocode(p.get("latlng")).getBytes(StandardCharsets.UTF_8);
		} else if (name.endsWith(".html")) {
			return page(path);
		}
		switch (name) {
		case "login.aspx": return text(login(p));
		case "regist.aspx": return text(register(p));
		case "brandpage.aspx": return list(rows("brands", -1, null), 0, 1);
		case "keypage.aspx": return text(keyPage(p));
		case "keyverpage.aspx": return text(keyVersions());
		case "getprivalue.aspx": return text(privateValue(p));
		case "editkeyprivalue.aspx": return text(editPrivateValue(p));
		case "getchkcode.aspx": return text(checkCode(p));
		case "editfeedback.aspx": return text(editFeedback(p));
		case "getfeedback.aspx": return text(feedbackList(p));
		case "editusekeylst.aspx": return text(editUses(p));
		case "mobileusekey.aspx": return text(usesList(p));
		case "fireverpage.aspx": return text(data.get("firmware").get(0)[0]);
		case "getsysfile.aspx": return list(data.get("sysfiles"), 0, 1, 2);
		case "getappdata.aspx": return list(rows("appdata", 1, p.get("apptype")), 0, 2, 3, 4, 5);
		case "advertpage.aspx": return list(data.get("adverts"), 0, 1, 2);
		case "productpage.aspx": return list(data.get("products"), 0, 1, 2, 3, 4);
		case "videopage.aspx": return list(data.get("videos"), 0, 1, 2);
		case "getpush.aspx": return list(data.get("push"), 0, 1, 2);
		case "dealercitypage.aspx": return text(dealers(3, p.get("citycode")));
		case "dealerpage.aspx": return text(dealers(2, p.get("area")));
		default: return null;
		}
	}

	// ---- accounts

	/** Login.aspx: the user's server id (> 20), 1 no such account, 2 wrong password, -1 bad request. */
	private String login(Map<String, String> p) {
		if (p.get("userid").isEmpty()) {
			return "-1";
		}
		String[] user = account(p.get("userid"), p.get("usertype"));
		if (user == null) {
			return "1";
		}
		return user[U_PWD].equals(p.get("password")) ? user[U_ID] : "2";
	}

	/** Regist.aspx: the new server id (> 20), 1 the account exists, -1 bad request. */
	private String register(Map<String, String> p) {
		if (p.get("userid").isEmpty() || !p.get("usertype").matches("[0-2]")) {
			return "-1";
		}
		if (account(p.get("userid"), p.get("usertype")) != null) {
			return "1";
		}
		int next = 0;
		for (String[] u : data.get("users")) {
			next = Math.max(next, Integer.parseInt(u[U_ID]) + 1);
		}
		data.get("users").add(new String[] { String.valueOf(next), p.get("userid"), p.get("password"),
				p.get("usertype"), "0" });
		return String.valueOf(next);
	}

	private String[] account(String name, String type) {
		for (String[] u : data.get("users")) {
			if (u[U_NAME].equals(name) && u[U_TYPE].equals(type)) {
				return u;
			}
		}
		return null;
	}

	// ---- remotes

	/** keypage.aspx?brandid=[&UserID=]: the brand's remotes, 13 fields each; the last, the user's own part no, is empty when none. */
	private String keyPage(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows("remotes", R_BRAND, p.get("brandid"))) {
			String custom = p.get("userid").isEmpty() ? "" : priv(p.get("userid"), r[R_ID])[2];
			append(sb, r[R_ID], r[R_PART], r[R_KDVER], r[R_MHZ], r[R_TYPE], blank(r[R_FCC]), blank(r[R_EXTRA]),
					blank(r[R_HELP]), r[R_CHIP], r[R_BUTTONS], r[R_GRADE], r[R_UPDATED], clean(custom));
		}
		return sb.toString();
	}

	/** keyverpage.aspx: keyId, part no, data version, flag (1 has a .bin, 2 other), grade, update time. */
	private String keyVersions() {
		StringBuilder sb = new StringBuilder();
		for (String[] r : data.get("remotes")) {
			append(sb, r[R_ID], r[R_PART], r[R_VERSION], r[R_KDVER], r[R_GRADE],
					LocalDateTime.parse(r[R_UPDATED], TIME).format(SLASH_TIME));
		}
		return sb.toString();
	}

	// ---- private values

	/** getPriValue.aspx?UserID=&KeyID=: userId,keyId,kdNo,note,userStatus,content,feedbackTime,feedbackNote,partNo,price. */
	private String privateValue(Map<String, String> p) {
		String[] user = user(p.get("userid"));
		if (user == null) {
			return "1";
		}
		String[] r = remote(p.get("keyid"));
		if (r == null) {
			return "2";
		}
		String[] v = priv(user[U_ID], r[R_ID]);
		Feedback last = null;
		for (Feedback f : feedbacks) {
			if (f.userId().equals(user[U_ID]) && f.keyId().equals(r[R_ID])) {
				last = f;
			}
		}
		return String.join(",", user[U_ID], r[R_ID], blank(clean(v[0])), blank(clean(v[1])), user[U_STATUS], " ",
				last == null ? " " : last.time(), last == null ? " " : blank(clean(last.content())),
				blank(clean(v[2])), blank(clean(v[3])));
	}

	/** editKeyPriValue.aspx (POST UserID, KeyID, ID, priValue, priType 0..3): 0 saved, 1 failed. */
	private String editPrivateValue(Map<String, String> p) {
		String[] user = user(p.get("userid"));
		String[] r = remote(p.get("keyid"));
		if (user == null || r == null || !p.get("id").equals(r[R_ID]) || !p.get("pritype").matches("[0-3]")) {
			return "1";
		}
		privateValues.computeIfAbsent(user[U_ID] + "," + r[R_ID], k -> new String[] { "", "", "", "" })
				[Integer.parseInt(p.get("pritype"))] = p.get("privalue").trim();
		return "0";
	}

	private String[] priv(String userId, String keyId) {
		return privateValues.getOrDefault(userId + "," + keyId, new String[] { "", "", "", "" });
	}

	// ---- check codes and feedback

	/** getchkcode.aspx?UserID=&KeyID=: a new check code, or 1 no such user, 2 no such remote, 3 daily limit. */
	private String checkCode(Map<String, String> p) {
		String[] user = user(p.get("userid"));
		if (user == null) {
			return "1";
		}
		if (remote(p.get("keyid")) == null) {
			return "2";
		}
		String day = user[U_ID] + "," + LocalDate.now();
		int count = codeCounts.getOrDefault(day, 0);
		if (count >= CODES_PER_DAY) {
			return "3";
		}
		codeCounts.put(day, count + 1);
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(user[U_ID] + "," + p.get("keyid"), new Code(code, System.currentTimeMillis()));
		return code;
	}

	/** The check code issued for (user, key): 0 good (and used up), 3 mismatch, 4 timed out. */
	private String useCode(String userId, String keyId, String value) {
		Code code = codes.get(userId + "," + keyId);
		if (code == null || !code.value().equals(value)) {
			return "3";
		}
		if (System.currentTimeMillis() - code.issued() > CODE_LIFE_MS) {
			return "4";
		}
		codes.remove(userId + "," + keyId);
		return "0";
	}

	/** editfeedback.aspx (POST UserID, KeyID, chkCode, FDContent, keyUpTime, UserNick, icoLink): 0 saved, 1, 2, 3, 4. */
	private String editFeedback(Map<String, String> p) {
		String[] user = user(p.get("userid"));
		if (user == null) {
			return "1";
		}
		String[] r = remote(p.get("keyid"));
		if (r == null) {
			return "2";
		}
		String result = useCode(user[U_ID], r[R_ID], p.get("chkcode"));
		if (result.equals("0")) {
			feedbacks.add(new Feedback(feedbacks.size() + 1, user[U_ID], r[R_ID], p.get("usernick"), p.get("icolink"),
					p.get("fdcontent"), p.get("keyuptime"), LocalDateTime.now().format(TIME)));
		}
		return result;
	}

	/** getFeedBack.aspx?KeyID=: id,nick,avatar URL,userId,keyId,content,keyUpTime,partNo,time; newest first. */
	private String feedbackList(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (int i = feedbacks.size() - 1; i >= 0; i--) {
			Feedback f = feedbacks.get(i);
			if (f.keyId().equals(p.get("keyid"))) {
				append(sb, String.valueOf(f.id()), blank(clean(f.nick())), blank(clean(f.icon())), f.userId(),
						f.keyId(), blank(clean(f.content())), blank(clean(f.keyUpTime())), remote(f.keyId())[R_PART],
						f.time());
			}
		}
		return sb.toString();
	}

	// ---- generated-remote history

	/** editUseKeyLst.aspx (POST UserID, chkCode, iOS, UserNick, icoLink, KeyIDLst): records a use of each key. */
	private String editUses(Map<String, String> p) {
		String[] user = user(p.get("userid"));
		if (user == null) {
			return "1";
		}
		String[] keys = p.get("keyidlst").split(",");
		for (String key : keys) {
			if (remote(key.trim()) == null) {
				return "2";
			}
		}
		// The app asks for the code for the remote it just generated, the last of the list.
		String result = useCode(user[U_ID], keys[keys.length - 1].trim(), p.get("chkcode"));
		if (result.equals("0")) {
			for (String key : keys) {
				uses.add(new Use(user[U_ID], key.trim(), LocalDateTime.now(), p.get("ios").equals("1") ? "iOS" : "Android"));
			}
		}
		return result;
	}

	/**
	 * MobileUseKey.aspx?UseType=&UserID=: 0 today, 1 this week, 2 this month: the user's uses, newest first,
	 * keyId,brand,partNo,retail price,system,time; 3: the ranking of all accounts, rank,name,count.
	 */
	private String usesList(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		if (p.get("usetype").equals("3")) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (String[] u : data.get("users")) {
				if (!u[U_TYPE].equals("-1")) {
					counts.put(u[U_ID], 0);
				}
			}
			for (Use use : uses) {
				counts.computeIfPresent(use.userId(), (k, n) -> n + 1);
			}
			List<Map.Entry<String, Integer>> ranking = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
			ranking.removeIf(e -> e.getValue() == 0);
			ranking.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
			for (int i = 0; i < ranking.size(); i++) {
				append(sb, String.valueOf(i + 1), clean(user(ranking.get(i).getKey())[U_NAME]),
						String.valueOf(ranking.get(i).getValue()));
			}
			return sb.toString();
		}
		LocalDate today = LocalDate.now();
		LocalDate from = p.get("usetype").equals("0") ? today
				: p.get("usetype").equals("1") ? today.with(DayOfWeek.MONDAY)
				: p.get("usetype").equals("2") ? today.withDayOfMonth(1) : null;
		if (from == null) {
			return "-1";
		}
		String[] user = user(p.get("userid"));
		for (int i = uses.size() - 1; i >= 0 && user != null; i--) {
			Use use = uses.get(i);
			if (use.userId().equals(user[U_ID]) && !use.time().toLocalDate().isBefore(from)) {
				String[] r = remote(use.keyId());
				append(sb, r[R_ID], row("brands", 0, r[R_BRAND])[1], r[R_PART], blank(clean(priv(user[U_ID], r[R_ID])[3])),
						use.os(), use.time().format(TIME));
			}
		}
		return sb.toString();
	}

	// ---- dealers and places

	/**
	 * dealercitypage.aspx?citycode= / dealerPage.aspx?Area=: "listA#/listB": listA the dealers of that city
	 * (city code) or country (country code), listB all dealers; region,name,phone,street,longitude,latitude,remark.
	 */
	private String dealers(int cityColumn, String value) {
		StringBuilder near = new StringBuilder();
		StringBuilder all = new StringBuilder();
		for (String[] d : data.get("dealers")) {
			String[] city = row("cities", 0, d[0]);
			String[] fields = { d[1], d[2], d[3], d[4], String.format(Locale.ROOT, "%.6f", Double.parseDouble(d[6])),
					String.format(Locale.ROOT, "%.6f", Double.parseDouble(d[5])), blank(d[7]) };
			if (!value.isEmpty() && city[cityColumn].equalsIgnoreCase(value)) {
				append(near, fields);
			}
			append(all, fields);
		}
		return near + "#/" + all;
	}

	/** Reverse geocoding (the maps API's JSON shape): the nearest city of cities.txt with its country. */
	private String geocode(String latlng) {
		// Unlike the Google Geocoding API, which needs a key and usually returns several results
		// with every address level, this reads only latlng and returns one result with just
		// locality and country.
		double lat, lng;
		try {
			String[] ll = latlng.split(",");
			lat = Double.parseDouble(ll[0]);
			lng = Double.parseDouble(ll[1]);
		} catch (RuntimeException e) {
			return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		// With no rows in cities.txt, best stays null and the reply is "-1#|", never JSON.
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] c : data.get("cities")) {
			double dLat = Math.toRadians(Double.parseDouble(c[4]) - lat);
			double dLng = Math.toRadians(Double.parseDouble(c[5]) - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(Double.parseDouble(c[4]))) * Math.pow(Math.sin(dLng / 2), 2);
			if (a < bestDistance) {
				bestDistance = a;
				best = c;
			}
		}
		return "{\"results\":[{\"address_components\":["
				+ "{\"long_name\":\"" + best[0] + "\",\"short_name\":\"" + best[0] + "\",\"types\":[\"locality\",\"political\"]},"
				+ "{\"long_name\":\"" + best[1] + "\",\"short_name\":\"" + best[2] + "\",\"types\":[\"country\",\"political\"]}],"
				+ "\"formatted_address\":\"" + best[0] + ", " + best[1] + "\"}],\"status\":\"OK\"}";
	}

	/** A page linked from an advert, video or friend link (the link's path on this server). */
	private byte[] page(String path) {
		for (String[] links : new String[][] { { "adverts", "2", "1" }, { "videos", "2", "1" }, { "appdata", "3", "2" } }) {
			for (String[] r : data.get(links[0])) {
				if (r[Integer.parseInt(links[1])].toLowerCase(Locale.ROOT).endsWith(path)) {
					String title = r[Integer.parseInt(links[2])];
					return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
							.getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	// ---- generated files

	/**
	 * The remote's 4096-byte code data. Bytes 0xE00 + 128*n (n = 0 unlock, 1 lock, 2 trunk, 3 panic, one per
	 * button): frequency (float, MHz), modulation (1 FSK), FSK deviation kHz, key count, pulse width (short),
	 * preamble type, header type, preamble bits, header bits, key length 3, key bytes. Flag adv: 0x88 0x48 at
	 * 3904 and the frequency in Hz (float) at 3906. Flag sec: the secure signature at 3885..3890.
	 * Numbers are little-endian; every other byte is 0.
	 */
	private static byte[] codeData(String[] r) {
		byte[] b = new byte[4096];
		int buttons = Integer.parseInt(r[R_BUTTONS]);
		boolean fsk = r[R_MOD].equals("FSK");
		float mhz = Float.parseFloat(r[R_MHZ]);
		int base = (Integer.parseInt(r[R_ID]) * 0x9E3779B1 >>> 8) & 0xFFFFF0;
		for (int n = 0; n < Math.min(buttons, 4); n++) {
			int o = 0xE00 + 128 * n;
			putInt(b, o, Float.floatToIntBits(mhz));
			b[o + 4] = (byte) (fsk ? 1 : 0);
			b[o + 5] = (byte) (fsk ? 5 : 0);
			b[o + 6] = (byte) buttons;
			putShort(b, o + 8, Integer.parseInt(r[R_PULSE]));
			b[o + 10] = (byte) (fsk ? 0x55 : 0);
			b[o + 11] = (byte) (fsk ? 0 : 1);
			putShort(b, o + 12, fsk ? 16 : 0);
			putShort(b, o + 14, fsk ? 0 : 31);
			b[o + 16] = 3;
			int key = base | (1 << n);
			b[o + 17] = (byte) (key >> 16);
			b[o + 18] = (byte) (key >> 8);
			b[o + 19] = (byte) key;
		}
		if (r[R_FLAGS].contains("adv")) {
			b[3904] = (byte) 0x88;
			b[3905] = (byte) 0x48;
			putInt(b, 3906, Float.floatToIntBits((float) (Double.parseDouble(r[R_MHZ]) * 1e6)));
		}
		if (r[R_FLAGS].contains("sec")) {
			System.arraycopy(SECURE_SIGNATURE, 0, b, 3885, SECURE_SIGNATURE.length);
		}
		return b;
	}

	/** kdimg/sysfile2/<fileId>.<ext>: the file's name and version as a first line, zero-padded to its size. */
	private byte[] sysFile(String id, String ext) {
		String[] f = row("sysfiles", 0, id);
		String name = f == null ? "" : f[1].toUpperCase(Locale.ROOT);
		String wanted = name.contains(".FIX") ? "jpg" : name.contains(".TIP") ? "png" : "txt";
		if (f == null || !wanted.equals(ext)) {
			return null;
		}
		byte[] b = new byte[Integer.parseInt(f[3])];
		byte[] head = (f[1] + "," + f[2] + "\r\n").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(head, 0, b, 0, Math.min(head.length, b.length));
		return b;
	}

	/** A 64x64 PNG in one colour taken from the file name. */
	private static byte[] png(String name) {
		int rgb = name.hashCode() * 0x9E3779B1;
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				for (int y = 0; y < 64; y++) {
					z.write(0);
					for (int x = 0; x < 64; x++) {
						z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		d.writeInt(body.length);
		d.writeBytes(type);
		d.write(body);
		d.writeInt((int) crc.getValue());
	}

	private static void putShort(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int o, int v) {
		putShort(b, o, v);
		putShort(b, o + 2, v >> 16);
	}

	// ---- helpers

	/** GET query and POST form fields, names in lower case. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<String, String>() {
			@Override
			public String get(Object key) {
				String value = super.get(key);
				return value == null ? "" : value;
			}
		};
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			if (!part.isEmpty()) {
				int eq = part.indexOf('=');
				p.put(decode(eq < 0 ? part : part.substring(0, eq)).toLowerCase(Locale.ROOT),
						eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The rows of a table whose column equals value (all rows for column -1). */
	private List<String[]> rows(String table, int column, String value) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] r : data.get(table)) {
			if (column < 0 || r[column].equals(value)) {
				found.add(r);
			}
		}
		return found;
	}

	private String[] row(String table, int column, String value) {
		List<String[]> found = rows(table, column, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private String[] remote(String keyId) {
		return row("remotes", R_ID, keyId);
	}

	private String[] user(String userId) {
		return row("users", U_ID, userId);
	}

	/** Records of the given columns. */
	private static byte[] list(List<String[]> rows, int... columns) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows) {
			String[] fields = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				fields[i] = clean(r[columns[i]]);
			}
			append(sb, fields);
		}
		return text(sb.toString());
	}

	private static void append(StringBuilder sb, String... fields) {
		sb.append(sb.length() == 0 ? "" : "#").append(String.join(",", fields));
	}

	/** A reply: the payload, then "#|". */
	private static byte[] text(String payload) {
		return (payload + "#|").getBytes(StandardCharsets.UTF_8);
	}

	/** A text made safe for a field: "," written as "*", no "#" or "|". */
	private static String clean(String s) {
		return s == null ? "" : s.replace(",", "*").replace("#", "").replace("|", "");
	}

	/** " " for an empty field, as the app expects. */
	private static String blank(String s) {
		return s == null || s.isEmpty() ? " " : s;
	}
}
