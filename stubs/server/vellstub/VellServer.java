/*
 * Requests to the XML and ask endpoints pass through the synchronized handle, which keeps each
 * body, parses ones starting with "<" as XML and others as forms, and answers EINVAL on any
 * runtime failure. Except register, error reports, ping and recommendation, an XML request must
 * name a registered user id or gets ENOTEXIST. Media moves in two steps: beginupload or
 * begindownload opens a session, the raw endpoint finds it by the X-Vell-Session header, and
 * endupload stores the bytes under a new video id. Pushes are kept per number, and
 * syncnotification hands out each guid at most once.
 */
package vellstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the Vell backend, which cannot be had: one loopback HTTP server with the XML endpoint (XML requests and
 * the 102/103 form bodies), the ask-to-developer endpoint (form 105), the raw-socket upload, the multipart download and
 * the notice board page. Users, contacts, vells and pushes live in memory and come only from the requests; the store
 * catalogue, the notices and the latest app version come from stubs/data. Pushes are only stored (no C2DM).
 */
public class VellServer {

	public record Push(String guid, String type, String mdn, String name, String subject, String acceptCall, long time) {}

	public record Media(byte[] thumb, byte[] data, String mime) {}

	public record Ask(String from, String subject, String text) {}

	public static class User {
		String id, mdn, name, greeting, email, c2dmKey, videoId = "0";
		final Map<String, Entry> contacts = new LinkedHashMap<>();
		final Set<String> rejected = new HashSet<>();

		public String id() { return id; }
		public String mdn() { return mdn; }
		public String name() { return name; }
		public String greeting() { return greeting; }
		public String email() { return email; }
		public String c2dmKey() { return c2dmKey; }
		public String videoId() { return videoId; }
	}

	static class Entry {
		boolean block, invited;
	}

	static class Item {
		String id, title, category, date;
		int downloaded;
	}

	static class Upload {
		String owner, mime;
		byte[] thumb, data;
	}

	record Backup(String mdn, String password, String greeting, String videoId, String date) {}

	private static final String UPLOAD_BOUNDARY = "WTsZO9EovXrusxkh5z_hWlVhdGgMmG";
	private static final String PART = "VELL_PART_B";
	private static final DateTimeFormatter XS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final File DATA = new File("stubs/data");

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, List<Push>> pushes = new HashMap<>();
	private final Set<String> delivered = new HashSet<>();
	private final Map<String, Media> videos = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, Map<String, String>> downloads = new HashMap<>();
	private final Map<String, Backup> backups = new HashMap<>();
	private final List<Item> store = new ArrayList<>();
	private final List<String[]> notices;
	private final String[] appVersion;
	private final List<Ask> asks = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private int seq = 0;
	private int lastVideoId = 0;

	public static VellServer start() {
		try {
			return new VellServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private VellServer() throws IOException {
		byte[] thumb = Files.readAllBytes(new File(DATA, "blank_thumb.png").toPath());
		byte[] video = Files.readAllBytes(new File(DATA, "blank_video.mp4").toPath());
		for (String[] f : read("store.txt")) {
			Item i = new Item();
			i.id = f[0];
			i.title = f[1];
			i.category = f[2];
			i.date = f[3];
			i.downloaded = Integer.parseInt(f[4]);
			store.add(i);
			videos.put(i.id, new Media(thumb, video, "video/mp4"));
			lastVideoId = Math.max(lastVideoId, Integer.parseInt(i.id));
		}
		notices = read("notices.txt");
		appVersion = read("appversion.txt").get(0);

		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/vell/request", this::post);
		http.createContext("/vell/asktodeveloper", this::post);
		http.createContext("/vell/upload", this::upload);
		http.createContext("/vell/download", this::download);
		http.createContext("/vell/notice", this::notice);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vellstub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
	}

	public String xmlUrl() { return base + "/vell/request"; }

	public String askUrl() { return base + "/vell/asktodeveloper"; }

	public String noticeUrl() { return base + "/vell/notice"; }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<String> requests() { return List.copyOf(requests); }

	public synchronized Map<String, User> users() { return Collections.unmodifiableMap(new LinkedHashMap<>(users)); }

	public synchronized List<Push> pushes(String mdn) { return List.copyOf(pushes.getOrDefault(mdn, List.of())); }

	public synchronized Media media(String videoId) { return videos.get(videoId); }

	public synchronized List<Ask> asks() { return List.copyOf(asks); }

	public synchronized List<String> errors() { return List.copyOf(errors); }

	private void post(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		send(ex, 200, "text/xml; charset=utf-8", handle(body).getBytes(StandardCharsets.UTF_8));
	}

	private void upload(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		byte[] thumb = null, data = null;
		String mime = null;
		// multipart/form-data: "--boundary" CRLF, the parts apart by CRLF "--boundary" CRLF, closed by CRLF "--boundary--"
		String dash = "--" + UPLOAD_BOUNDARY;
		int end = body.indexOf("\r\n" + dash + "--");
		String parts = body.startsWith(dash + "\r\n") && end > 0 ? body.substring(dash.length() + 2, end) : "";
		for (String part : parts.split("\r\n" + dash + "\r\n")) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			String head = part.substring(0, h);
			byte[] bytes = decode(part.substring(h + 4));
			if (head.contains("name=\"thumb\"")) {
				thumb = bytes;
			} else if (head.contains("name=\"video\"")) {
				data = bytes;
				mime = "video/mp4";
				for (String l : head.split("\r\n")) {
					if (l.regionMatches(true, 0, "Content-Type:", 0, 13)) {
						mime = l.substring(13).trim();
					}
				}
			}
		}
		boolean ok;
		synchronized (this) {
			Upload up = uploads.get(ex.getRequestHeaders().getFirst("X-Vell-Session"));
			ok = up != null && thumb != null && data != null;
			if (ok) {
				up.thumb = thumb;
				up.data = data;
				up.mime = mime;
			}
		}
		send(ex, ok ? 200 : 404, "text/plain", new byte[0]);
	}

	private void download(HttpExchange ex) throws IOException {
		Headers h = ex.getRequestHeaders();
		String fileType = h.getFirst("X-Vell-FileType");
		String id;
		Media m;
		synchronized (this) {
			Map<String, String> keys = downloads.get(h.getFirst("X-Vell-Session"));
			id = keys == null ? null : keys.get(h.getFirst("X-Vell-Key"));
			m = id == null ? null : videos.get(id);
		}
		if (m == null) {
			send(ex, 404, "text/plain", "unknown session or key".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		StringBuilder b = new StringBuilder("boundary=\"" + PART + "\"\r\n\r\n");
		if (!"video".equals(fileType)) {
			part(b, "thumb_" + id, "image/png", m.thumb());
		}
		if (!"thumb".equals(fileType)) {
			part(b, "video_" + id, m.mime(), m.data());
		}
		b.append("--" + PART + "--\r\n");
		send(ex, 200, "multipart/mixed; boundary=\"" + PART + "\"", b.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private void notice(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Notice</title></head><body>");
		for (String[] n : notices(q != null && q.startsWith("locale=") ? q.substring(7) : "")) {
			b.append("<h3>").append(esc(n[2])).append("</h3><p>").append(esc(n[1])).append("</p><p>").append(esc(n[3])).append("</p>");
		}
		send(ex, 200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized String handle(String body) {
		requests.add(body);
		try {
			return body.startsWith("<") ? xml(body) : form(body);
		} catch (RuntimeException e) {
			return reply(null, "EINVAL", "");
		}
	}

	private String form(String body) {
		if (body.startsWith("ErrorType=")) {
			errors.add(body);
			return reply(null, "ok", "");
		}
		if (body.startsWith("Locale=")) {
			return reply(null, "ok", "<count>" + notices(body.substring(7)).size() + "</count>");
		}
		int s = body.indexOf("&Subject="), t = body.indexOf("&Text=", s + 1);
		if (body.startsWith("From=") && s > 0 && t > 0) {
			asks.add(new Ask(body.substring(5, s), body.substring(s + 9, t), body.substring(t + 6)));
			return reply(null, "ok", "");
		}
		return reply(null, "EINVAL", "");
	}

	private String xml(String body) {
		Document doc;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			doc = db.parse(new InputSource(new StringReader(body)));
		} catch (Exception e) {
			return reply(null, "EINVAL", "");
		}
		Element req = (Element) doc.getElementsByTagName("request").item(0);
		if (req == null) {
			return reply(null, "EINVAL", "");
		}
		String type = req.getAttribute("type");
		switch (type) {
			case "register":
				return register(req);
			case "error_adblog", "error_exception":
				errors.add(String.valueOf(text(req, "errorinfo")));
				return reply(type, "ok", "");
			case "ping", "recommendation":
				return reply(type, "ok", "");
			default:
				break;
		}
		String userId = text(req, "userid");
		User u = null;
		for (User x : users.values()) {
			if (x.id.equals(userId)) {
				u = x;
			}
		}
		if (u == null) {
			return reply(type, "ENOTEXIST", "");
		}
		switch (type) {
			case "unregister":
				users.remove(u.mdn);
				return reply(type, "ok", "");
			case "updateuserinfo":
				return updateUserInfo(u, req);
			case "initcontact", "synccontact":
				return contacts(u, req, type.equals("initcontact"));
			case "beginupload": {
				Upload up = new Upload();
				up.owner = u.id;
				String s = "S" + (++seq);
				uploads.put(s, up);
				return reply(type, "ok", "<session id=\"" + s + "\" url=\"" + base + "/vell/upload\" />");
			}
			case "endupload": {
				String s = first(req, "session").getAttribute("id");
				Upload up = uploads.get(s);
				if (up == null || !up.owner.equals(u.id) || up.data == null) {
					return reply(type, "ENOTEXIST", "");
				}
				uploads.remove(s);
				u.videoId = Integer.toString(++lastVideoId);
				videos.put(u.videoId, new Media(up.thumb, up.data, up.mime));
				return reply(type, "ok", "<video id=\"" + u.videoId + "\" />");
			}
			case "begindownload":
				return beginDownload(req);
			case "enddownload":
				downloads.remove(first(req, "session").getAttribute("id"));
				return reply(type, "ok", "");
			case "verifydownload":
				for (Element v : children(first(req, "videolist"))) {
					for (Item i : store) {
						if (i.id.equals(v.getAttribute("id"))) {
							i.downloaded++;
						}
					}
				}
				return reply(type, "ok", "");
			case "getstoreitems":
				return storeItems(first(req, "storequery"));
			case "syncnotification":
				return syncNotification(u, first(req, "notificationlist"));
			case "sendpush":
				sendPush(u, first(req, "pushinfo"));
				return reply(type, "ok", "");
			case "backupprofile": {
				Element k = first(req, "profilekey");
				String email = text(k, "email");
				Backup b = backups.get(email);
				if (b != null && !b.mdn().equals(u.mdn)) {
					return reply(type, "EALREADY", "");
				}
				backups.put(email, new Backup(u.mdn, text(k, "password"), u.greeting, u.videoId, XS.format(Instant.now())));
				return reply(type, "ok", "");
			}
			case "restoreprofile": {
				Element k = first(req, "profilekey");
				Backup b = backups.get(text(k, "email"));
				if (b == null || !b.password().equals(text(k, "password")) || !sameMdn(b.mdn(), text(k, "mdn"))) {
					return reply(type, "ENOTEXIST", "");
				}
				u.greeting = b.greeting();
				u.videoId = b.videoId();
				return reply(type, "ok", el("greeting", b.greeting()) + "<date>" + b.date() + "</date><video id=\"" + b.videoId() + "\" />");
			}
			case "getappversioninfo":
				return reply(type, "ok", "<appversion version=\"" + esc(appVersion[0]) + "\" url=\"" + esc(appVersion[1]) + "\" />");
			default:
				return reply(type, "EINVAL", "");
		}
	}

	private String register(Element req) {
		Element info = first(req, "registerinfo");
		String mdn = text(info, "mdn");
		if (mdn == null || mdn.isEmpty()) {
			return reply("register", "EINVAL", "");
		}
		User u = users.get(mdn);
		if (u == null) {
			u = new User();
			u.id = "U" + (++seq);
			u.mdn = mdn;
			users.put(mdn, u);
		}
		u.name = text(info, "name");
		u.greeting = text(info, "greeting");
		u.videoId = "0";
		return reply("register", "ok", "<userid>" + u.id + "</userid>");
	}

	private String updateUserInfo(User u, Element req) {
		for (Element c : children(first(req, "userinfo"))) {
			String v = c.getTextContent();
			switch (c.getTagName()) {
				case "c2dmkey" -> u.c2dmKey = v;
				case "greeting" -> u.greeting = v;
				case "email" -> u.email = v;
				case "name" -> u.name = v;
				case "video" -> {
					String id = c.getAttribute("id");
					if (!id.equals("0") && !videos.containsKey(id)) {
						return reply("updateuserinfo", "ENOTEXIST", "");
					}
					u.videoId = id;
				}
				default -> { }
			}
		}
		return reply("updateuserinfo", "ok", "");
	}

	private String contacts(User u, Element req, boolean init) {
		List<Element> items = children(first(req, "contactlist"));
		if (init) {
			Set<String> keep = new HashSet<>();
			for (Element c : items) {
				if (c.getTagName().equals("contact")) {
					keep.add(text(c, "mdn"));
				}
			}
			u.contacts.keySet().retainAll(keep);
		}
		for (Element c : items) {
			String m = text(c, "mdn");
			User o = user(m);
			if (c.getTagName().equals("reject")) {
				u.rejected.add(o != null ? o.mdn : m);
				continue;
			}
			String cmd = c.getAttribute("command");
			if (cmd.equals("del")) {
				u.contacts.remove(m);
				continue;
			}
			Entry e = u.contacts.computeIfAbsent(m, k -> new Entry());
			if (cmd.equals("block")) {
				e.block = true;
			} else if (cmd.equals("unblock")) {
				e.block = false;
			} else {
				Entry back = o == null ? null : entry(o, u.mdn);
				if (back != null && back.invited) {
					back.invited = false;
					push(o, "AcceptInvite", u);
				}
				if (cmd.equals("invite") && !e.invited) {
					e.invited = true;
					if (o != null && !friend(u, o) && !o.rejected.contains(u.mdn)) {
						push(o, "Invite", u);
					}
				}
			}
		}

		StringBuilder b = new StringBuilder("<contactlist lastSync=\"" + XS.format(Instant.now()) + "\">");
		for (Map.Entry<String, Entry> c : u.contacts.entrySet()) {
			User o = user(c.getKey());
			boolean friend = o != null && friend(u, o);
			b.append("<contact status=\"").append(o == null ? "nonuser" : friend ? "friend" : "user")
					.append("\" invite=\"").append(c.getValue().invited && !friend ? "yes" : "no")
					.append("\" block=\"").append(c.getValue().block ? "yes" : "no")
					.append("\"><mdn>").append(esc(c.getKey())).append("</mdn>");
			if (o != null) {
				b.append(el("name", o.name)).append(el("greeting", o.greeting));
			}
			b.append("<video id=\"").append(friend ? o.videoId : "0").append("\" /></contact>");
		}
		for (User x : users.values()) {
			Entry e = entry(x, u.mdn);
			if (x != u && e != null && e.invited && entry(u, x.mdn) == null && !u.rejected.contains(x.mdn)) {
				b.append("<invitation>").append(el("mdn", x.mdn)).append(el("name", x.name)).append(el("email", x.email)).append(el("greeting", x.greeting));
				if (!x.videoId.equals("0")) {
					b.append("<video id=\"").append(x.videoId).append("\" />");
				}
				b.append("</invitation>");
			}
		}
		return reply(req.getAttribute("type"), "ok", b.append("</contactlist>").toString());
	}

	private String beginDownload(Element req) {
		Map<String, String> keys = new HashMap<>();
		StringBuilder b = new StringBuilder();
		for (Element v : children(first(req, "videolist"))) {
			String id = v.getAttribute("id");
			Media m = videos.get(id);
			if (m != null) {
				String key = UUID.randomUUID().toString().replace("-", "");
				keys.put(key, id);
				b.append("<video id=\"").append(esc(id)).append("\" key=\"").append(key).append("\" size=\"").append(m.thumb().length + m.data().length).append("\" />");
			}
		}
		if (keys.isEmpty()) {
			return reply("begindownload", "ENOTEXIST", "");
		}
		String s = "D" + (++seq);
		downloads.put(s, keys);
		return reply("begindownload", "ok", "<session id=\"" + s + "\" url=\"" + base + "/vell/download\" /><videolist>" + b + "</videolist>");
	}

	private String storeItems(Element q) {
		String kind = q.getAttribute("type");
		List<Item> list = new ArrayList<>();
		for (Item i : store) {
			if (!kind.equals("search") || i.title.toLowerCase().contains(q.getTextContent().trim().toLowerCase())) {
				list.add(i);
			}
		}
		if (kind.equals("top")) {
			list.sort(Comparator.comparingInt((Item i) -> i.downloaded).reversed());
		} else if (kind.equals("new")) {
			list.sort(Comparator.comparing((Item i) -> i.date).reversed());
		}
		int from = Math.min(Integer.parseInt(q.getAttribute("offset")), list.size());
		int to = Math.min(from + Integer.parseInt(q.getAttribute("count")), list.size());
		StringBuilder b = new StringBuilder("<storeitemlist remains=\"" + (list.size() - to) + "\">");
		for (Item i : list.subList(from, to)) {
			b.append("<storeitem><video id=\"").append(i.id).append("\" />").append(el("title", i.title)).append(el("date", i.date))
					.append("<downloaded>").append(i.downloaded).append("</downloaded>").append(el("badge", i.category)).append("</storeitem>");
		}
		return reply("getstoreitems", "ok", b.append("</storeitemlist>").toString());
	}

	private String syncNotification(User u, Element list) {
		long since = 0;
		if (list != null) {
			for (Element n : children(list)) {
				delivered.add(n.getAttribute("guid"));
			}
			if (!list.getAttribute("lastStync").isEmpty()) {
				since = Instant.parse(list.getAttribute("lastStync")).toEpochMilli();
			}
		}
		StringBuilder b = new StringBuilder("<notificationlist lastSync=\"" + XS.format(Instant.now()) + "\">");
		for (Push p : pushes.getOrDefault(u.mdn, List.of())) {
			if (p.guid() != null && p.time() >= since && delivered.add(p.guid())) {
				b.append("<notification guid=\"").append(p.guid()).append("\" type=\"").append(p.type()).append("\">")
						.append(el("mdn", p.mdn())).append(el("name", p.name())).append(el("subject", p.subject())).append("</notification>");
			}
		}
		return reply("syncnotification", "ok", b.append("</notificationlist>").toString());
	}

	private void sendPush(User u, Element info) {
		String type = info.getAttribute("type");
		if (type.equals("Custom")) {
			String m = text(first(info, "recipient"), "mdn");
			User r = user(m);
			for (Element item : children(first(info, "data"))) {
				if (item.getAttribute("key").equals("acceptCall")) {
					store(r != null ? r.mdn : m, new Push(null, type, null, null, null, item.getAttribute("value"), System.currentTimeMillis()));
				}
			}
		}
		for (User r : users.values()) {
			if (r != u && (type.equals("UpdateVideo") && friend(r, u) || type.equals("UpdateFriend") && entry(r, u.mdn) != null)) {
				push(r, type, u);
			}
		}
	}

	private void push(User to, String type, User from) {
		store(to.mdn, new Push(UUID.randomUUID().toString(), type, from.mdn, from.name, null, null, System.currentTimeMillis()));
	}

	private void store(String mdn, Push p) {
		pushes.computeIfAbsent(mdn, k -> new ArrayList<>()).add(p);
	}

	private boolean friend(User a, User b) {
		Entry back = entry(b, a.mdn);
		return entry(a, b.mdn) != null && back != null && !back.block;
	}

	private User user(String mdn) {
		User u = users.get(mdn);
		for (User x : users.values()) {
			if (u == null && sameMdn(x.mdn, mdn)) {
				u = x;
			}
		}
		return u;
	}

	private static Entry entry(User owner, String mdn) {
		Entry e = owner.contacts.get(mdn);
		for (Map.Entry<String, Entry> c : owner.contacts.entrySet()) {
			if (e == null && sameMdn(c.getKey(), mdn)) {
				e = c.getValue();
			}
		}
		return e;
	}

	private static boolean sameMdn(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		String x = a.replaceAll("[^0-9+]", ""), y = b.replaceAll("[^0-9+]", "");
		if (x.startsWith("0")) {
			String t = x;
			x = y;
			y = t;
		}
		return x.equals(y) || x.startsWith("+") && y.startsWith("0") && y.length() > 6 && x.endsWith(y.substring(1));
	}

	private List<String[]> notices(String locale) {
		List<String[]> l = new ArrayList<>();
		for (String[] n : notices) {
			if (locale.startsWith(n[0])) {
				l.add(n);
			}
		}
		return l;
	}

	private static void part(StringBuilder b, String id, String mime, byte[] data) {
		b.append("--" + PART + "\r\nContent-ID: ").append(id).append("\r\nContent-Type: ").append(mime)
				.append("\r\nContent-Transfer-Encoding: base64\r\n\r\n").append(Base64.getMimeEncoder().encodeToString(data)).append("\r\n");
	}

	private static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String chunk : s.replaceAll("\\s", "").split("(?<==)(?=[^=])")) {
			out.writeBytes(Base64.getDecoder().decode(chunk));
		}
		return out.toByteArray();
	}

	private static String reply(String type, String status, String extra) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><response" + (type == null ? "" : " type=\"" + esc(type) + "\"")
				+ "><status>" + status + "</status>" + extra + "</response></message>";
	}

	private static String el(String tag, String value) {
		return value == null || value.isEmpty() ? "" : "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element first(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	private static String text(Element parent, String tag) {
		Node n = parent.getElementsByTagName(tag).item(0);
		return n == null ? null : n.getTextContent();
	}

	private static List<Element> children(Node parent) {
		List<Element> l = new ArrayList<>();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element e) {
				l.add(e);
			}
		}
		return l;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath())) {
			if (!line.isBlank() && !line.startsWith("#")) {
				l.add(line.split("\\|", -1));
			}
		}
		return l;
	}
}
