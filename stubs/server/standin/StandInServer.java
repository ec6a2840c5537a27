/*
 * Stand-in for the hosts the app talks to that can't be had here: the cloud server's HTTP API
 * (under /busuhome/webservice/, plus the voice path haierubic/semanticrecognization), the
 * server's TCP link on port 56805, and the air conditioners' WiFi modules (the LAN search on UDP
 * 56801, the units' TCP link on 56800, and a unit's access point on TCP 56802 during binding).
 * It is a plain stand-in, not a rebuild: one in-memory state shared by every path, so a unit
 * bound or switched through one path reads back the same through the others. Frames follow
 * README.md "Wire format". Everything listens on 127.0.0.1 only.
 *
 * Start:  java stubs/server/standin/StandInServer.java [--http PORT] [--apk FILE] [--must]
 *   --http PORT  HTTP port (default 8080); the app's server setting is then 127.0.0.1 and PORT.
 *   --apk FILE   offer FILE as an app update (version: the versionCode in its manifest) and
 *                serve it for download; without it no update is offered.
 *   --must       offer that update as forced (ismust 1) instead of optional (ismust 2).
 *
 * Commands on standard input (one per line):
 *   alarm <mac> <subId> <code...>   raise alarm codes on a sub-device (50e0xx, or just xx)
 *   clear <mac> <subId>             clear that sub-device's alarm
 *   msg <title> <content...>        push a text message to the apps (kept for users not connected)
 *   offline <mac> / online <mac>    take a unit off the network or bring it back
 *   reply <user> <text...>          answer the user's latest feedback (flag 2)
 *
 * Units at start, bound to nobody: A0B1C2D30001 (sub-devices 1, 2, 3) and A0B1C2D30002 (1),
 * online; A0B1C2D30003 (1) in access-point mode, waiting to be configured.
 *
 * In-process use (tests): StandInServer s = StandInServer.start(port) (0 picks a free port,
 * see httpPort()), or start(port, apk, must); s.alarm(..), s.clearAlarm(..), s.message(..),
 * s.setOnline(..), s.reply(user, text), s.command(line); s.stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StandInServer {

	public static final int SERVER_PORT = 56805;
	public static final int UNIT_PORT = 56800;
	public static final int SEARCH_PORT = 56801;
	public static final int AP_PORT = 56802;

	private static final String MNAME = "01c12002400081034080000000100000";
	private static final int ID_COMMAND = 10001;
	private static final int ID_KEEP_ALIVE = 10002;
	private static final int ID_LOCAL_STATUS = 10004;
	private static final int ID_REMOTE_STATUS = 10005;
	private static final int ID_TEXT = 10008;
	private static final int ID_KEEP_ALIVE_REPLY = 0x5DF3;
	/** sn of the statuses the server sends when it drives a unit in cloud mode, and by a curve. */
	private static final int SN_CLOUD = 2129656763;
	private static final int SN_SLEEP = 2129656490;

	/** Status bytes, in DevStInfo.genCmdString order. */
	private static final String[] CODES = { "20e001", "20e002", "20e004", "20e006", "20e007",
			"20e005", "20e00a", "20e00b", "20e00c", "20e00d", "20e00e", "20e00o", "20e00q" };
	private static final List<String> WINDS = Arrays.asList("30e0W2", "30e0W3", "30e0W4", "30e0W6");
	private static final List<String> MODES = Arrays.asList("30e0M1", "30e0M2", "30e0M3", "30e0M5");

	static boolean verbose;

	// ---------------------------------------------------------------- state

	static class Sub {
		String id, name, classId;
		/** switch, temperature, wind, l/r swing, mode, u/d swing, then seven switches */
		byte[] st = { 0, 26, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		List<String> alarm = new ArrayList<>();

		Sub(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Unit {
		String mac, name, province = "", city = "", owner, ssid = "";
		boolean online, apMode;
		Map<String, Sub> subs = new LinkedHashMap<>();
		Map<String, String> groups = new LinkedHashMap<>();
		Set<String> cloud = new HashSet<>();
		/** sub-device id to the id of the curve it runs */
		Map<String, String> sleep = new LinkedHashMap<>();
		List<String> seen = Arrays.asList("HomeWiFi:82", "Office-2G:55", "Neighbour:31");

		Unit(String mac, String name, boolean online, String... subNames) {
			this.mac = mac;
			this.name = name;
			this.online = online;
			this.apMode = !online;
			for (int i = 0; i < subNames.length; i++) {
				subs.put(String.valueOf(i + 1), new Sub(String.valueOf(i + 1), subNames[i]));
			}
		}
	}

	static class Curve {
		String id, name, data, week;
	}

	static class Task {
		String id, time, command, repeat, period, status;
		List<String[]> devs = new ArrayList<>();
	}

	static class Feedback {
		String id, content, date;
		/** 1 the user's feedback, 2 the server's reply to the feedback of the same id */
		int flag = 1;
		List<String> pics = new ArrayList<>();
	}

	static class User {
		String name, pass, nickname = "", mobile = "", email = "", usertype = "1", province = "",
				city = "", appversion = "";
		List<Curve> curves = new ArrayList<>();
		Map<String, Task> tasks = new LinkedHashMap<>();
		List<Feedback> feedback = new ArrayList<>();
		List<String[]> messages = new ArrayList<>();
	}

	/** One TCP connection of an app: to the server (56805) or to the units (56800). */
	static class Conn {
		final Socket socket;
		final boolean lan;
		volatile String session = "";
		final Set<String> macs = new HashSet<>();

		Conn(Socket socket, boolean lan) {
			this.socket = socket;
			this.lan = lan;
		}

		synchronized void send(byte[] frame) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close(socket);
			}
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> sessions = new LinkedHashMap<>();
	private final Map<String, Unit> units = new LinkedHashMap<>();
	private final List<Curve> systemCurves = new ArrayList<>();
	private final Map<String, byte[]> pictures = new LinkedHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private int nextId = 100;

	private final File apk;
	private int apkVersion;
	private boolean must;
	private HttpServer http;
	private ServerSocket serverLink, unitLink, apLink;
	private DatagramSocket search;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});

	private StandInServer(File apk) {
		this.apk = apk;
		Unit a = new Unit("A0B1C2D30001", "Home", true, "Hall", "Bedroom", "Study");
		Unit b = new Unit("A0B1C2D30002", "Office", true, "Office");
		Unit c = new Unit("A0B1C2D30003", "uAC", false, "New unit");
		for (Unit u : new Unit[] { a, b, c }) {
			units.put(u.mac, u);
		}
		systemCurves.add(curve("1", "Comfort sleep", "22:00", 26, 26, 27, 27, 28, 28, 28, 28, 28, 28,
				28, 28, 28, 28, 28, 28, 27, 27, 26));
		systemCurves.add(curve("2", "Warm sleep", "21:30", 22, 22, 21, 21, 20, 20, 20, 20, 20, 20,
				20, 20, 20, 20, 20, 21, 21, 22, 22, 23));
	}

	private static Curve curve(String id, String name, String start, int... temps) {
		Curve c = new Curve();
		c.id = id;
		c.name = name;
		c.week = "1,2,3,4,5,6,7";
		StringBuilder sb = new StringBuilder();
		int m = Integer.parseInt(start.substring(0, 2)) * 60 + Integer.parseInt(start.substring(3));
		for (int t : temps) {
			sb.append(sb.length() == 0 ? "" : ",").append(String.format("%02d:%02d,%d", m / 60, m % 60, t));
			m = (m + 30) % 1440;
		}
		c.data = sb.toString();
		return c;
	}

	// ---------------------------------------------------------------- start, stop, commands

	public static StandInServer start(int httpPort) throws IOException {
		return start(httpPort, null);
	}

	public static StandInServer start(int httpPort, File apk) throws IOException {
		return start(httpPort, apk, false);
	}

	/** must: the update of apk is offered as forced. */
	public static StandInServer start(int httpPort, File apk, boolean must) throws IOException {
		StandInServer s = new StandInServer(apk);
		s.must = must;
		if (apk != null) {
			s.apkVersion = apkVersionCode(apk);
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		// the fixed ports first: a free port picked for HTTP (port 0) may else be one of them
		s.serverLink = listen(lo, SERVER_PORT);
		s.unitLink = listen(lo, UNIT_PORT);
		s.apLink = listen(lo, AP_PORT);
		s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.search = new DatagramSocket(null);
		s.search.setReuseAddress(true);
		s.search.bind(new InetSocketAddress(lo, SEARCH_PORT));
		s.pool.execute(() -> s.accept(s.serverLink, false));
		s.pool.execute(() -> s.accept(s.unitLink, true));
		s.pool.execute(s::acceptAp);
		s.pool.execute(s::searchLoop);
		return s;
	}

	private static ServerSocket listen(InetAddress lo, int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(lo, port));
		return ss;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		close(serverLink);
		close(unitLink);
		close(apLink);
		search.close();
		for (Conn c : conns) {
			close(c.socket);
		}
		pool.shutdownNow();
		try {
			// a closed socket's port is free only once the thread blocked on it (in accept) has left
			pool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** Runs one standard-input command line; gives what happened. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "alarm":
			return w.length < 4 ? "usage: alarm <mac> <subId> <code...>"
					: alarm(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
		case "clear":
			return w.length < 3 ? "usage: clear <mac> <subId>" : clearAlarm(w[1], w[2]);
		case "msg":
			return w.length < 3 ? "usage: msg <title> <content...>"
					: message(w[1], line.trim().split("\\s+", 3)[2]);
		case "offline":
		case "online":
			return w.length < 2 ? "usage: " + w[0] + " <mac>" : setOnline(w[1], w[0].equals("online"));
		case "reply":
			return w.length < 3 ? "usage: reply <user> <text...>" : reply(w[1], line.trim().split("\\s+", 3)[2]);
		default:
			return w[0].isEmpty() ? "" : "commands: alarm, clear, msg, offline, online, reply";
		}
	}

	/** Adds the server's reply to the user's latest feedback. */
	public synchronized String reply(String user, String text) {
		User u = users.get(user.toLowerCase());
		if (u == null) {
			return "no such user";
		}
		Feedback last = null;
		for (Feedback f : u.feedback) {
			last = f.flag == 1 ? f : last;
		}
		if (last == null) {
			return "no feedback of " + user + " to reply to";
		}
		Feedback r = new Feedback();
		r.id = last.id;
		r.flag = 2;
		r.content = text;
		r.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		u.feedback.add(r);
		return "replied to feedback " + last.id;
	}

	public synchronized String alarm(String mac, String subId, String... codes) {
		Sub s = sub(mac, subId);
		if (s == null) {
			return "no such sub-device";
		}
		s.alarm.clear();
		for (String c : codes) {
			if (s.alarm.size() < 24) {
				s.alarm.add("50e0" + c.substring(Math.max(0, c.length() - 2)));
			}
		}
		publish(units.get(mac), s, 0, alarmPayload(s), null);
		return "alarm " + s.alarm;
	}

	public synchronized String clearAlarm(String mac, String subId) {
		Sub s = sub(mac, subId);
		if (s == null) {
			return "no such sub-device";
		}
		s.alarm.clear();
		publish(units.get(mac), s, 0, alarmPayload(s), null);
		return "cleared";
	}

	public synchronized String message(String title, String content) {
		String text = title + "," + content;
		Set<User> reached = new HashSet<>();
		int n = 0;
		for (Conn c : conns) {
			if (!c.lan) {
				c.send(textFrame(text));
				reached.add(sessions.get(c.session));
				n++;
			}
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		for (User u : users.values()) {
			if (!reached.contains(u)) {
				u.messages.add(new String[] { text, time });
			}
		}
		return "sent to " + n + " connection(s), kept for users not connected";
	}

	public synchronized String setOnline(String mac, boolean online) {
		Unit u = units.get(mac);
		if (u == null || u.apMode) {
			return "no such unit on the network";
		}
		u.online = online;
		for (Conn c : conns) {
			if (!c.lan && owns(sessions.get(c.session), u)) {
				c.send(textFrame((online ? "online" : "offline") + mac));
			}
		}
		return mac + (online ? " online" : " offline");
	}

	/** Closes the apps' links to the server (lan false) or to the units (lan true), as a lost connection does. */
	public void closeLinks(boolean lan) {
		for (Conn c : conns) {
			if (c.lan == lan) {
				close(c.socket);
			}
		}
	}

	private Sub sub(String mac, String subId) {
		Unit u = units.get(mac);
		return u == null ? null : u.subs.get(subId);
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		File apk = null;
		boolean must = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--http") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--apk") && i + 1 < args.length) {
				apk = new File(args[++i]);
			} else if (args[i].equals("--must")) {
				must = true;
			}
		}
		verbose = true;
		StandInServer s = start(port, apk, must);
		System.out.println("stand-in: HTTP 127.0.0.1:" + s.httpPort() + "/busuhome/webservice/, server link "
				+ SERVER_PORT + ", units " + UNIT_PORT + ", search udp " + SEARCH_PORT + ", access point "
				+ AP_PORT + (apk != null ? ", offering " + apk + " as version " + s.apkVersion : ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String r = s.command(line);
			if (!r.isEmpty()) {
				System.out.println(r);
			}
		}
		// stdin closed (e.g. started in the background): keep serving
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void log(String s) {
		if (verbose) {
			System.err.println(s);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			if (path.startsWith("/busuhome/download/") && apk != null) {
				byte[] b = Files.readAllBytes(apk.toPath());
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int w = path.indexOf("/webservice/");
			String op = w >= 0 ? path.substring(w + "/webservice/".length()) : path.substring(1);
			log("HTTP " + op);
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? ex.getLocalAddress().getAddress().getHostAddress()
					: host.replaceFirst(":\\d+$", "");
			String answer;
			synchronized (this) {
				answer = answer(op, body, host);
			}
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String root = op.substring(op.lastIndexOf('/') + 1) + "_result";
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n" + answer + "</" + root + ">\n")
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private String answer(String op, String x, String host) {
		if (op.equals("haierubic/semanticrecognization")) {
			// the phrase asked is the phrase the app's voice handling understands
			return ok(el("asr_text", get(x, "asr_text")));
		}
		if (op.equals("userauth/register")) {
			return register(x);
		}
		if (op.equals("userauth/login")) {
			return login(x, host);
		}
		if (op.equals("AppUpdateService/getApp")) {
			if (apk == null) {
				return ok(el("appid", get(x, "appid")));
			}
			return ok(el("appid", get(x, "appid")) + el("appversion", apkVersion)
					+ el("apppath", "http://" + host + ":" + httpPort() + "/busuhome/download/" + apk.getName())
					+ el("ismust", must ? "1" : "2"));
		}
		User u = sessions.get(get(x, "session"));
		if (u == null) {
			// the app checks its session with get_info: a session the server no longer knows is void
			if (op.equals("userauth/get_info") && !get(x, "session").isEmpty()) {
				return err("ERROR_SESSION_VOID", "session void");
			}
			return err("ERROR_OTHER", "not logged in");
		}
		Unit d = own(u, get(x, "mac"));
		if (d == null && op.matches("device/(dev_unbind|change_city|set_subdev_.*)|airconditioner/.*|.*_by_mac_sy|air/auto_set_sy")) {
			return err("ERROR_DEV_NULL", "not bound to you");
		}
		switch (op) {
		case "userauth/logout":
			sessions.remove(get(x, "session"));
			return ok("");
		case "userauth/get_info":
			return ok(el("user", u.name) + el("nickname", u.nickname) + el("sex", "") + el("family", "")
					+ el("province", u.province) + el("city", u.city) + el("usertype", u.usertype)
					+ el("document_type", "") + el("document_number", "") + el("address", "") + el("zip", "")
					+ el("phone", "") + el("mobile", u.mobile) + el("email", u.email));
		case "userauth/change_info":
			if (!decode(get(x, "ori_pass")).equals(decode(u.pass))) {
				return err("ERROR_PASSWD", "wrong password");
			}
			if (get(x, "new_pass").isEmpty()) {
				return err("ERROR_USER_INPUT", "no new password");
			}
			u.pass = get(x, "new_pass");
			if (!get(x, "nickname").isEmpty() && !get(x, "nickname").equals("null")) {
				u.nickname = get(x, "nickname");
			}
			return ok("");
		case "device/get_info":
			return devices(u);
		case "device/dev_bind":
			return bind(u, x);
		case "device/dev_unbind": {
			d.owner = null;
			d.cloud.clear();
			d.sleep.clear();
			return ok("");
		}
		case "device/change_city": {
			if (get(x, "province").isEmpty()) {
				return err("ERROR_PROVINCE_NULL", "no province");
			}
			if (get(x, "city").isEmpty()) {
				return err("ERROR_CITY_NULL", "no city");
			}
			d.province = get(x, "province");
			d.city = get(x, "city");
			return ok("");
		}
		case "airconditioner/update_macname": {
			if (get(x, "upname").isEmpty()) {
				return err("ERROR_DEV_NAME_NULL", "no name");
			}
			d.name = get(x, "upname");
			return ok("");
		}
		case "device/set_subdev_name": {
			Sub s = d.subs.get(get(x, "subdevid"));
			if (s == null) {
				return err("ERROR_DEV_NULL", "no such sub-device");
			}
			if (get(x, "subdevname").isEmpty()) {
				return err("ERROR_DEV_NAME_NULL", "no name");
			}
			s.name = get(x, "subdevname");
			return ok("");
		}
		case "device/set_subdev_class":
			return subdevClass(d, x);
		case "message_receive/message_not_receive": {
			StringBuilder sb = new StringBuilder();
			for (String[] m : u.messages) {
				sb.append("<msg>").append(el("messagcontent", m[0])).append(el("messagtime", m[1])).append("</msg>\n");
			}
			String r = ok(el("message_number", u.messages.size()) + "<messagelist>\n" + sb + "</messagelist>\n");
			u.messages.clear();
			return r;
		}
		case "sleepline/get_info": {
			StringBuilder sb = new StringBuilder("<system_sleep_curve_list>\n");
			for (Curve c : systemCurves) {
				sb.append(curveXml(c));
			}
			sb.append("</system_sleep_curve_list>\n<custom_sleep_curve_list>\n");
			for (Curve c : u.curves) {
				sb.append(curveXml(c));
			}
			return ok(sb.append("</custom_sleep_curve_list>\n").toString());
		}
		case "sleepline/add_sleep":
		case "sleepline/update_sleep":
			return saveCurve(u, x, op.endsWith("add_sleep"));
		case "sleepline/del_sleep": {
			Curve c = findCurve(u.curves, get(x, "curve_id"));
			if (c == null) {
				return err("ERROR_LINE_NULL", "no such curve of yours");
			}
			u.curves.remove(c);
			for (Unit m : units.values()) {
				m.sleep.values().removeIf(c.id::equals);
			}
			return ok("");
		}
		case "sleepline/sleep_exec_by_mac_sy":
		case "sleepline/sleep_unexec_by_mac_sy":
		case "air/auto_set_sy":
			return drive(u, d, op, x);
		case "sleepline/sleep_select_sy":
		case "sleepline/get_active":
		case "sleepline/get_active_info_sy":
			return activeCurves(u, op, x);
		case "air/get_extra_sy": {
			StringBuilder cloud = new StringBuilder(), sleep = new StringBuilder();
			for (String mac : get(x, "mac").split(",")) {
				Unit m = own(u, mac);
				if (m != null && !m.cloud.isEmpty()) {
					cloud.append(devinfo(mac, String.join(",", m.cloud)));
				}
				if (m != null && !m.sleep.isEmpty()) {
					sleep.append(devinfo(mac, String.join(",", m.sleep.keySet())));
				}
			}
			return ok("<cloud>\n" + cloud + "</cloud>\n<sleepline>\n" + sleep + "</sleepline>\n");
		}
		case "weather/get_info":
			return weather(get(x, "citycode"));
		case "weektiming/get_weektiming_sy": {
			StringBuilder sb = new StringBuilder("<tasklist>\n");
			for (Task t : u.tasks.values()) {
				if (get(x, "taskid").isEmpty() || get(x, "taskid").equals(t.id)) {
					sb.append(taskXml(t));
				}
			}
			return ok(sb.append("</tasklist>\n").toString());
		}
		case "weektiming/set_weektiming_sy":
			return saveTask(u, x);
		case "weektiming/change_weektiming_status_sy": {
			Task t = u.tasks.get(get(x, "id"));
			if (t == null) {
				return err("ERROR_TASK_NULL", "no such task");
			}
			if (!get(x, "status").matches("START|STOP")) {
				return err("ERROR_STATUS_INVALID", "status is START or STOP");
			}
			t.status = get(x, "status");
			return ok("");
		}
		case "weektiming/del_weektiming_sy":
			return u.tasks.remove(get(x, "taskid")) == null ? err("ERROR_TASK_NULL", "no such task") : ok("");
		case "suggestion/send_suggestion":
			return suggestion(u, x);
		case "suggestion/get_feedback": {
			StringBuilder sb = new StringBuilder("<message_info_list>\n");
			for (Feedback f : u.feedback) {
				sb.append("<message_info_node>").append(el("suggestion_id", f.id)).append(el("message_info", f.content))
						.append(el("flag", f.flag)).append(el("createdate", f.date));
				for (int i = 0; i < f.pics.size(); i++) {
					sb.append(el("pic" + (i + 1) + "_url", f.pics.get(i)));
				}
				sb.append("</message_info_node>\n");
			}
			return ok(sb.append("</message_info_list>\n").toString());
		}
		case "suggestion/get_suggestion_pic": {
			byte[] pic = pictures.get(get(x, "pic_url"));
			if (pic == null || !get(x, "pic_url").startsWith(u.name.toLowerCase() + "/")) {
				return err("ERROR_PIC_NOT_EXIST", "no such picture");
			}
			return ok(el("pic_base64", Base64.getEncoder().encodeToString(pic)));
		}
		case "AppUpdateService/setupdatelog":
			u.appversion = get(x, "appversion");
			return ok("");
		default:
			return null;
		}
	}

	private String register(String x) {
		String name = get(x, "user");
		if (name.isEmpty() || get(x, "pass").isEmpty()) {
			return err("ERROR_USER_INPUT", "user name and password are needed");
		}
		if (users.containsKey(name.toLowerCase())) {
			return err("ERROR_USER_USED", "user name taken");
		}
		User u = new User();
		u.name = name;
		u.pass = get(x, "pass");
		u.mobile = get(x, "mobile");
		u.email = get(x, "email");
		if (!get(x, "usertype").isEmpty()) {
			u.usertype = get(x, "usertype");
		}
		users.put(name.toLowerCase(), u);
		return ok("");
	}

	private String login(String x, String host) {
		User u = users.get(get(x, "user").toLowerCase());
		if (u == null) {
			return err("ERROR_USER", "no such user");
		}
		if (!decode(get(x, "pass")).equals(decode(u.pass))) {
			return err("ERROR_PASSWD", "wrong password");
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, u);
		int n = 0;
		for (Unit d : units.values()) {
			n += owns(u, d) ? 1 : 0;
		}
		return ok(el("session", session) + el("num", n) + el("province", u.province) + el("city", u.city)
				+ el("familyid", u.name) + "<server_list>\n<server>" + el("ip", host) + el("port", SERVER_PORT)
				+ el("name", "BUSSAIRCMD") + "</server>\n</server_list>\n");
	}

	private String devices(User u) {
		StringBuilder sb = new StringBuilder("<dev_list>\n");
		for (Unit d : units.values()) {
			if (!owns(u, d)) {
				continue;
			}
			sb.append("<dev>").append(el("id", d.mac)).append(el("name", d.name)).append(el("tname", "uAC"))
					.append(el("mname", MNAME)).append(el("province", d.province)).append(el("city", d.city))
					.append(el("online", d.online ? 1 : 0)).append("\n<sub_dev_list>\n");
			for (Sub s : d.subs.values()) {
				sb.append("<sub_dev>").append(el("sub_dev_id", s.id)).append(el("sub_dev_name", s.name));
				if (s.classId != null) {
					sb.append(el("sub_dev_cls_id", s.classId)).append(el("sub_dev_cls_name", d.groups.get(s.classId)));
				}
				sb.append("</sub_dev>\n");
			}
			sb.append("</sub_dev_list>\n</dev>\n");
		}
		return ok(sb.append("</dev_list>\n").toString());
	}

	private String bind(User u, String x) {
		Unit d = units.get(get(x, "id"));
		if (d == null || d.apMode) {
			return err("ERROR_DEV_NULL", "no such unit on the server");
		}
		if (d.owner != null && !owns(u, d)) {
			return err("ERROR_DEV_ALREADY_BIND", "bound to another user");
		}
		d.owner = u.name.toLowerCase();
		if (!get(x, "name").isEmpty() && !get(x, "name").equals("null")) {
			d.name = get(x, "name");
		}
		d.province = get(x, "province");
		d.city = get(x, "city");
		return ok("");
	}

	private String subdevClass(Unit d, String x) {
		String op = get(x, "operate"), cid = get(x, "classid"), cname = get(x, "classname");
		List<String> ids = ids(get(x, "subdevid"));
		for (String id : ids) {
			if (!d.subs.containsKey(id)) {
				return err("ERROR_DEV_NULL", "no sub-device " + id);
			}
		}
		if (op.equals("ADD") && cid.isEmpty()) {
			if (cname.isEmpty()) {
				return err("ERROR_CLASS_NAME", "no group name");
			}
			if (d.groups.containsValue(cname)) {
				return err("ERROR_DOUBLE_CLASS_NAME", "group name taken");
			}
			if (ids.isEmpty()) {
				return err("ERROR_SUB_CLASS_NULL", "no sub-devices");
			}
			cid = "SC" + nextId++;
			d.groups.put(cid, cname);
		}
		if (!d.groups.containsKey(cid)) {
			return err("ERROR_CLASS_ID", "no such group");
		}
		switch (op) {
		case "ADD":
			if (ids.isEmpty()) {
				return err("ERROR_SUB_CLASS_NULL", "no sub-devices");
			}
			for (String id : ids) {
				d.subs.get(id).classId = cid;
			}
			break;
		case "REMOVE":
			for (String id : ids) {
				if (cid.equals(d.subs.get(id).classId)) {
					d.subs.get(id).classId = null;
				}
			}
			break;
		case "DEL":
			d.groups.remove(cid);
			for (Sub s : d.subs.values()) {
				if (cid.equals(s.classId)) {
					s.classId = null;
				}
			}
			break;
		case "RENAME":
			if (cname.isEmpty()) {
				return err("ERROR_CLASS_NAME", "no group name");
			}
			if (d.groups.containsValue(cname) && !cname.equals(d.groups.get(cid))) {
				return err("ERROR_DOUBLE_CLASS_NAME", "group name taken");
			}
			d.groups.put(cid, cname);
			break;
		default:
			return err("ERROR_TYPE_NULL", "operate is ADD, REMOVE, DEL or RENAME");
		}
		return ok(el("classid", cid));
	}

	private static String curveXml(Curve c) {
		return "<curve>" + el("id", c.id) + el("name", c.name) + el("data", c.data) + el("week", c.week) + "</curve>\n";
	}

	private Curve findCurve(List<Curve> list, String id) {
		for (Curve c : list) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private String saveCurve(User u, String x, boolean add) {
		Curve c = add ? new Curve() : findCurve(u.curves, get(x, "id"));
		String name = get(x, "name"), data = get(x, "data");
		if (c == null) {
			return err("ERROR_LINE_NULL", "no such curve of yours");
		}
		if (name.isEmpty()) {
			return err("ERROR_LINE_NAME_NULL", "no name");
		}
		if (name.getBytes(StandardCharsets.UTF_8).length > 20) {
			return err("ERROR_LINE_NAME_LONG", "name too long");
		}
		if (data.isEmpty()) {
			return err("ERROR_LINE_DATA_NULL", "no data");
		}
		String[] p = data.split(",");
		if (p.length % 2 != 0 || p.length > 96 || !data.matches("(\\d\\d:\\d\\d,\\d+,?)+")) {
			return err("ERROR_LINE_POINT", "data is HH:MM,temp,...");
		}
		for (Curve o : u.curves) {
			if (o != c && o.name.equals(name)) {
				return err("ERROR_SLEEPLINE_REPEAT", "name taken");
			}
		}
		if (add) {
			c.id = String.valueOf(nextId++);
			u.curves.add(c);
		}
		c.name = name;
		c.data = data;
		c.week = get(x, "week");
		return ok(el("curve_id", c.id));
	}

	/** Runs or stops a curve, or starts cloud mode, on sub-devices of a unit. */
	private String drive(User u, Unit d, String op, String x) {
		List<String> ids = ids(get(x, "subdevids"));
		if (ids.isEmpty()) {
			ids = new ArrayList<>(d.subs.keySet());
		}
		for (String id : ids) {
			if (!d.subs.containsKey(id)) {
				return err("ERROR_DEV_NULL", "no sub-device " + id);
			}
		}
		if (op.endsWith("sleep_unexec_by_mac_sy")) {
			for (String id : ids) {
				d.sleep.remove(id);
			}
			return ok("");
		}
		if (!d.online) {
			return err("ERROR_DEV_OFFLINE", "unit offline");
		}
		if (op.endsWith("auto_set_sy")) {
			if (d.city.isEmpty()) {
				return err("ERROR_CITYCODE_NULL", "the unit has no city");
			}
			int temp = weatherTemp(d.city);
			int mode = temp >= 26 ? 1 : temp <= 15 ? 2 : 0;
			for (String id : ids) {
				Sub s = d.subs.get(id);
				s.st[0] = 1;
				s.st[1] = (byte) (mode == 1 ? 26 : mode == 2 ? 22 : 24);
				s.st[4] = (byte) mode;
				s.st[2] = 3;
				d.sleep.remove(id);
				d.cloud.add(id);
				publish(d, s, SN_CLOUD, statusPayload(s), null);
			}
			return weather(d.city);
		}
		Curve c = findCurve(systemCurves, get(x, "curve_id"));
		c = c != null ? c : findCurve(u.curves, get(x, "curve_id"));
		if (c == null) {
			return err("ERROR_LINE_NULL", "no such curve");
		}
		int temp = curveTemp(c);
		for (String id : ids) {
			Sub s = d.subs.get(id);
			s.st[0] = 1;
			s.st[1] = (byte) temp;
			d.cloud.remove(id);
			d.sleep.put(id, c.id);
			publish(d, s, SN_SLEEP, statusPayload(s), null);
		}
		return ok("");
	}

	/** The curve's temperature for the current half hour, or its first point. */
	private static int curveTemp(Curve c) {
		String[] p = c.data.split(",");
		Calendar now = Calendar.getInstance();
		String key = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) < 30 ? 0 : 30);
		for (int i = 0; i + 1 < p.length; i += 2) {
			if (p[i].equals(key)) {
				return Integer.parseInt(p[i + 1]);
			}
		}
		return Integer.parseInt(p[1]);
	}

	private String activeCurves(User u, String op, String x) {
		String mac = op.endsWith("get_active") ? get(x, "device_id") : get(x, "mac");
		Unit d = own(u, mac);
		if (d == null) {
			return err("ERROR_DEV_NULL", "not bound to you");
		}
		List<String> ids = ids(get(x, "subdevids"));
		Map<String, List<String>> byCurve = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : d.sleep.entrySet()) {
			if (ids.isEmpty() || ids.contains(e.getKey())) {
				byCurve.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> e : byCurve.entrySet()) {
			Curve c = findCurve(systemCurves, e.getKey());
			c = c != null ? c : findCurve(u.curves, e.getKey());
			if (c == null) {
				continue;
			}
			if (op.endsWith("get_active_info_sy")) {
				String[] p = c.data.split(",");
				sb.append("<info>").append(el("mac", d.mac)).append(el("id", c.id))
						.append(el("ids", String.join(",", e.getValue()))).append(el("time", p[0] + "-" + p[p.length - 2]))
						.append("</info>\n");
			} else {
				sb.append("<info>").append(el("mac", d.mac)).append(curveXml(c)).append("</info>\n");
			}
		}
		return ok(sb.toString());
	}

	private static String devinfo(String mac, String ids) {
		return "<devinfo>" + el("mac", mac) + el("subdevids", ids) + "</devinfo>\n";
	}

	private static final String[] SKIES = { "晴", "多云", "阴", "小雨", "阵雨", "晴转多云" };
	private static final String[] WINDS_DIR = { "北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风" };

	private static int weatherSeed(String city) {
		return Math.abs((city + "/" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).hashCode());
	}

	private static int weatherTemp(String city) {
		// The temperature is 5 plus the seed mod 30, so 5 to 34 degrees. drive uses this invented
		// figure to choose the cloud-mode settings. For example, 30 gives mode 1 at 26 degrees, 10
		// gives mode 2 at 22, and 20 gives mode 0 at 24.
		return 5 + weatherSeed(city) % 30;
	}

	/** The weather of a city, worked out from its code and the day. */
	private static String weather(String city) {
		if (city.isEmpty()) {
			return err("ERROR_CITYCODE_NULL", "no city code");
		}
		int seed = weatherSeed(city);
		// The wind direction, wind force, humidity and sky are all picked from the same seed by
		// modulo, so they change together with the temperature. The radar field is always empty,
		// and time is the current clock time, not an observation time.
		return ok(el("cityid", city) + el("city", city) + el("temp", weatherTemp(city) + "℃")
				+ el("wd", WINDS_DIR[seed % WINDS_DIR.length]) + el("ws", (1 + seed % 5) + "级")
				+ el("sd", 30 + seed % 60) + el("wse", (1 + seed % 5) * 2 + "m/s")
				+ el("time", new SimpleDateFormat("HH:mm").format(new Date())) + el("radar", "")
				+ el("weather", SKIES[seed % SKIES.length]));
	}

	private static String taskXml(Task t) {
		StringBuilder sb = new StringBuilder("<task>").append(el("taskid", t.id)).append("<devlist>");
		for (String[] d : t.devs) {
			sb.append(devinfo(d[0], d[1]));
		}
		sb.append("</devlist>").append(el("time", t.time)).append(el("command", t.command)).append(el("repeat", t.repeat));
		if (t.period != null) {
			sb.append(el("period", t.period));
		}
		return sb.append(el("status", t.status)).append("</task>\n").toString();
	}

	private String saveTask(User u, String x) {
		String id = get(x, "taskid");
		Task t = id.isEmpty() ? new Task() : u.tasks.get(id);
		if (t == null) {
			return err("ERROR_TASK_NULL", "no such task");
		}
		List<String[]> devs = new ArrayList<>();
		for (String di : all(x, "devinfo")) {
			if (own(u, get(di, "mac")) == null) {
				return err("ERROR_DEV_NULL", "not bound to you: " + get(di, "mac"));
			}
			devs.add(new String[] { get(di, "mac"), get(di, "subdevids") });
		}
		if (devs.isEmpty()) {
			return err("ERROR_BIND_NULL", "no units");
		}
		if (get(x, "time").isEmpty()) {
			return err("ERROR_TIME_NULL", "no time");
		}
		if (!get(x, "status").matches("START|STOP")) {
			return err("ERROR_STATUS_INVALID", "status is START or STOP");
		}
		for (Task o : u.tasks.values()) {
			for (String[] od : o.devs) {
				for (String[] d : devs) {
					if (o != t && o.time.equals(get(x, "time")) && od[0].equals(d[0]) && ids(od[1]).stream().anyMatch(ids(d[1])::contains)) {
						return err("ERROR_TASK_REPEAT", "that unit has a timer at that time");
					}
				}
			}
		}
		if (id.isEmpty()) {
			t.id = String.valueOf(nextId++);
			u.tasks.put(t.id, t);
		}
		t.devs = devs;
		t.time = get(x, "time");
		t.command = get(x, "command");
		t.repeat = get(x, "repeat");
		t.period = has(x, "period") ? get(x, "period") : null;
		t.status = get(x, "status");
		return ok(el("taskid", t.id));
	}

	private String suggestion(User u, String x) {
		if (get(x, "suggestion_content").isEmpty()) {
			return err("ERROR_SUGGESTION_CONTENT_NULL", "no text");
		}
		Feedback f = new Feedback();
		f.id = String.valueOf(nextId++);
		for (String b64 : all(x, "pic_base64")) {
			byte[] pic;
			try {
				pic = Base64.getMimeDecoder().decode(b64);
			} catch (IllegalArgumentException e) {
				return err("ERROR_PIC_NULL", "a picture is not base64");
			}
			String url = u.name.toLowerCase() + "/" + f.id + "_" + (f.pics.size() + 1) + ".jpg";
			pictures.put(url, pic);
			f.pics.add(url);
		}
		f.content = get(x, "suggestion_content");
		f.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		u.feedback.add(f);
		return ok("");
	}

	private boolean owns(User u, Unit d) {
		return u != null && u.name.toLowerCase().equals(d.owner);
	}

	private Unit own(User u, String mac) {
		Unit d = units.get(mac);
		return d != null && owns(u, d) ? d : null;
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty() && !s.trim().equals("END")) {
				ids.add(s.trim());
			}
		}
		return ids;
	}

	private static String decode(String b64) {
		try {
			return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return b64;
		}
	}

	// ---------------------------------------------------------------- XML

	private static String ok(String body) {
		return err("ERROR_OK", "") + body;
	}

	private static String err(String code, String info) {
		return el("error", code) + el("error_info", info) + "\n";
	}

	private static String el(String tag, Object v) {
		String s = String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + s + "</" + tag + ">";
	}

	private static boolean has(String x, String tag) {
		return x.contains("<" + tag + ">") || x.matches("(?s).*<" + tag + "\\s*/>.*");
	}

	/** Text of the first element named tag, unescaped and trimmed; "" when absent or empty. */
	private static String get(String x, String tag) {
		List<String> l = all(x, tag);
		return l.isEmpty() ? "" : unescape(l.get(0)).trim();
	}

	/** Raw contents of every element named tag (requests have no attributes). */
	private static List<String> all(String x, String tag) {
		List<String> l = new ArrayList<>();
		String open = "<" + tag + ">", close = "</" + tag + ">";
		for (int i = x.indexOf(open); i >= 0; i = x.indexOf(open, i + 1)) {
			int end = x.indexOf(close, i);
			if (end < 0) {
				break;
			}
			l.add(x.substring(i + open.length(), end));
		}
		return l;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- TCP links

	private void accept(ServerSocket ss, boolean lan) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				s.setTcpNoDelay(true);
				Conn c = new Conn(s, lan);
				conns.add(c);
				pool.execute(() -> serve(c));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			byte[] head = new byte[80];
			while (true) {
				in.readFully(head);
				int len = readInt(head, 76);
				if (len < 0 || len > 4096) {
					break;
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				int id = readInt(head, 0);
				String session = ascii(head, 4, 32), mac = ascii(head, 36, 12);
				int sn = readInt(head, 48);
				String text = new String(payload, StandardCharsets.US_ASCII);
				log((c.lan ? "LAN " : "SRV ") + id + " " + mac + " sn=" + sn + " " + text);
				if (id == ID_KEEP_ALIVE && !c.lan) {
					c.session = session;
				} else if (id == ID_COMMAND) {
					synchronized (this) {
						command(c, session, mac, sn, text);
					}
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			conns.remove(c);
			close(c.socket);
		}
	}

	/** A command frame: apply it to each addressed sub-device and answer each with a status. */
	private void command(Conn c, String session, String mac, int sn, String text) {
		Unit d = units.get(mac);
		if (c.lan) {
			if (d == null || !d.online || d.apMode) {
				return; // no such unit on the LAN: nobody answers
			}
			c.macs.add(mac);
		} else if (sessions.containsKey(session)) {
			c.session = session;
		}
		int bar = text.indexOf('|');
		String cmd = bar < 0 ? text : text.substring(0, bar);
		List<String> ids = ids(bar < 0 ? "" : text.substring(bar + 1));
		if (ids.isEmpty()) {
			ids = d != null ? new ArrayList<>(d.subs.keySet()) : Arrays.asList("0");
		}
		boolean allowed = c.lan || d != null && owns(sessions.get(session), d) && d.online;
		List<String> fields = Arrays.asList(cmd.split(","));
		if (c.lan && fields.contains("20e0ZW")) {
			byte[] f = new byte[68];
			writeInt(f, 0, ID_KEEP_ALIVE_REPLY);
			putAscii(f, 4, 12, mac);
			putAscii(f, 16, 8, "ERROR_OK");
			c.send(f);
			return;
		}
		for (String id : ids) {
			Sub s = d == null ? null : d.subs.get(id);
			if (!allowed || s == null) {
				c.send(frame(c.lan ? ID_LOCAL_STATUS : ID_REMOTE_STATUS, session, mac, sn, toInt(id),
						c.lan ? 1 : 0, new byte[] { 1 }));
				continue;
			}
			boolean changed = false;
			for (String f : fields) {
				int colon = f.indexOf(':');
				if (colon > 0) {
					changed |= apply(s, f.substring(0, colon), f.substring(colon + 1));
				}
			}
			byte[] status = statusPayload(s);
			c.send(frame(c.lan ? ID_LOCAL_STATUS : ID_REMOTE_STATUS, session, mac, sn, toInt(id), c.lan ? 1 : 0, status));
			if (changed) {
				// the user took over: the server stops driving this sub-device
				d.cloud.remove(id);
				d.sleep.remove(id);
				publish(d, s, sn, status, c);
			}
		}
	}

	private static boolean apply(Sub s, String code, String value) {
		int i = Arrays.asList(CODES).indexOf(code);
		int v;
		if (i < 0) {
			return false;
		} else if (i == 1) {
			try {
				v = Math.max(16, Math.min(30, Integer.parseInt(value)));
			} catch (NumberFormatException e) {
				return false;
			}
		} else if (i == 2) {
			v = WINDS.indexOf(value);
		} else if (i == 4) {
			v = MODES.indexOf(value);
		} else {
			v = value.equals("30e002") ? 1 : value.equals("30e001") ? 0 : -1;
		}
		if (v < 0) {
			return false;
		}
		boolean changed = s.st[i] != v;
		s.st[i] = (byte) v;
		return changed;
	}

	private static byte[] statusPayload(Sub s) {
		byte[] p = new byte[14];
		System.arraycopy(s.st, 0, p, 1, 13);
		return p;
	}

	private static byte[] alarmPayload(Sub s) {
		byte[] p = new byte[1 + 2 * s.alarm.size()];
		p[0] = 2;
		for (int i = 0; i < s.alarm.size(); i++) {
			String code = s.alarm.get(i);
			p[1 + 2 * i] = (byte) code.charAt(4);
			p[2 + 2 * i] = (byte) code.charAt(5);
		}
		return p;
	}

	/** Sends a unit's status or alarm to the apps that own it (server link) and its LAN links. */
	private void publish(Unit d, Sub s, int sn, byte[] payload, Conn except) {
		for (Conn c : conns) {
			if (c == except) {
				continue;
			}
			if (c.lan ? c.macs.contains(d.mac) && d.online : owns(sessions.get(c.session), d)) {
				c.send(frame(c.lan ? ID_LOCAL_STATUS : ID_REMOTE_STATUS, c.session, d.mac, sn, toInt(s.id),
						c.lan ? 1 : 0, payload));
			}
		}
	}

	private static byte[] textFrame(String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		t = Arrays.copyOf(t, Math.min(t.length, 990));
		byte[] p = new byte[8 + t.length + ((8 + t.length) % 256 == 255 ? 1 : 0)];
		System.arraycopy(t, 0, p, 8, t.length);
		if (p.length > 8 + t.length) {
			p[p.length - 1] = ' ';
		}
		return frame(ID_TEXT, "", "", 0, 0, 0, p);
	}

	private static byte[] frame(int id, String session, String mac, int sn, int subId, int flags, byte[] payload) {
		byte[] f = new byte[80 + payload.length];
		writeInt(f, 0, id);
		putAscii(f, 4, 32, session);
		putAscii(f, 36, 12, mac);
		writeInt(f, 48, sn);
		writeInt(f, 52, subId);
		writeInt(f, 56, flags);
		writeInt(f, 76, payload.length);
		System.arraycopy(payload, 0, f, 80, payload.length);
		return f;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void putAscii(byte[] b, int off, int max, String s) {
		byte[] a = s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(a, 0, b, off, Math.min(a.length, max));
	}

	private static String ascii(byte[] b, int off, int max) {
		int n = 0;
		while (n < max && b[off + n] != 0) {
			n++;
		}
		return new String(b, off, n, StandardCharsets.US_ASCII);
	}

	private static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	// ---------------------------------------------------------------- LAN search and access point

	private void searchLoop() {
		byte[] buf = new byte[512];
		while (!search.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().equals("SEARCH")) {
					continue;
				}
				List<String> answers = new ArrayList<>();
				synchronized (this) {
					for (Unit d : units.values()) {
						if (d.online && !d.apMode) {
							answers.add(MNAME + "," + d.name.replace(",", " ") + "," + d.mac);
						}
					}
				}
				for (String a : answers) {
					byte[] b = a.getBytes(StandardCharsets.UTF_8);
					search.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed, or one bad datagram
			}
		}
	}

	private void acceptAp() {
		while (!apLink.isClosed()) {
			try (Socket s = apLink.accept()) {
				s.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))
						.readLine();
				String answer;
				synchronized (this) {
					answer = line == null ? null : accessPoint(line.trim());
				}
				log("AP " + line + " -> " + answer);
				if (answer != null) {
					s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// closed, or the phone went away
			}
		}
	}

	/** The unit in access-point mode answers the phone joined to its network. */
	private String accessPoint(String line) {
		Unit d = null;
		for (Unit u : units.values()) {
			d = u.apMode ? u : d;
		}
		if (d == null) {
			return "ERROR_DEV_NULL";
		}
		if (line.equals("GET_DEVINFO")) {
			return "ERROR_OK," + MNAME + "," + d.mac + "," + d.name.replace(",", " ") + ",1," + d.ssid + ","
					+ String.join(",", d.seen);
		}
		if (line.startsWith("SET_DEVINFO,")) {
			String[] f = line.substring("SET_DEVINFO,".length()).split(",", -1);
			if (f.length != 13 || f[9].isEmpty()) {
				return "ERROR_XMLDATA";
			}
			if (!f[6].isEmpty()) {
				d.name = f[6];
			}
			d.ssid = f[9];
			d.apMode = false;
			d.online = true; // joined the home network and this server
			return "ERROR_OK";
		}
		return "ERROR_XMLDATA";
	}

	// ---------------------------------------------------------------- APK version

	/** versionCode from the binary AndroidManifest.xml of an APK; 2 when it can't be read. */
	private static int apkVersionCode(File apk) {
		try (ZipFile z = new ZipFile(apk)) {
			ZipEntry e = z.getEntry("AndroidManifest.xml");
			byte[] b;
			try (InputStream in = z.getInputStream(e)) {
				b = in.readAllBytes();
			}
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			int[] resIds = new int[0];
			for (int pos = 8; pos + 8 <= b.length;) {
				int type = bb.getShort(pos) & 0xFFFF, headSize = bb.getShort(pos + 2) & 0xFFFF, size = bb.getInt(pos + 4);
				if (type == 0x0180) {
					resIds = new int[(size - 8) / 4];
					for (int i = 0; i < resIds.length; i++) {
						resIds[i] = bb.getInt(pos + 8 + 4 * i);
					}
				} else if (type == 0x0102) { // the first element: <manifest>
					int start = bb.getShort(pos + 24) & 0xFFFF, step = bb.getShort(pos + 26) & 0xFFFF;
					int count = bb.getShort(pos + 28) & 0xFFFF;
					for (int i = 0; i < count; i++) {
						int a = pos + headSize + start + i * step, name = bb.getInt(a + 4);
						if (name >= 0 && name < resIds.length && resIds[name] == 0x0101021b) {
							return bb.getInt(a + 16);
						}
					}
					break;
				}
				if (size <= 0) {
					break;
				}
				pos += size;
			}
		} catch (IOException | RuntimeException e) {
			// not an APK we can read
		}
		return 2;
	}
}
