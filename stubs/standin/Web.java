/*
 * Stand-in for the web servers the app reaches over HTTP: main.videocall.example (current IETF
 * meeting, country flags, update check, IETF agenda), www.videocall.example (event links that
 * redirect to an event server) and the event servers' /WebLite/Handler (event join). It serves
 * what the files under stubs/web/ hold; each job is one context, so a job is added with one more
 * createContext line and its handler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/** Web servers on port 80 of 127.0.0.2, serving from a data folder (stubs/web) */
public class Web {

	private static File root;

	public static void main(String[] args) throws IOException {
		root = new File(args.length > 0 ? args[0] : "stubs/web");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 50);
		server.createContext("/", Web::files);
		server.createContext("/ietf/agenda.html", Web::agenda);
		server.createContext("/WebLite/Handler", Web::join);
		Uploads.register(server);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** A file of the data folder; on www.videocall.example, the redirect that links.txt gives */
	private static void files(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if(host != null && host.startsWith("www.")) {
			String location = lookup("links.txt", path);
			if(location == null) {
				reply(ex, 404, null, new byte[0]);
			} else {
				ex.getResponseHeaders().set("Location", location);
				reply(ex, 302, null, new byte[0]);
			}
			return;
		}
		File file = new File(root, path);
		if(path.contains("..") || !file.isFile()) {
			reply(ex, 404, null, new byte[0]);
			return;
		}
		send(ex, Files.readAllBytes(file.toPath()), type(path));
	}

	/** The agenda page: the template's DAY-1, DAY+0 and DAY+1 become dates in the meeting's time zone */
	private static void agenda(HttpExchange ex) throws IOException {
		String page = new String(Files.readAllBytes(new File(root, "ietf/agenda.html").toPath()), StandardCharsets.UTF_8);
		String meeting = new String(Files.readAllBytes(new File(root, "ietf-meeting.json").toPath()), StandardCharsets.UTF_8);
		Matcher tz = Pattern.compile("\"timezone\"\\s*:\\s*\"([^\"]+)\"").matcher(meeting);
		LocalDate today = LocalDate.now(tz.find() ? ZoneId.of(tz.group(1)) : ZoneId.of("UTC"));
		DateTimeFormatter format = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH);
		for(int d = -1; d <= 1; d++)
			page = page.replace("DAY" + (d < 0 ? "" : "+") + d, today.plusDays(d).format(format));
		send(ex, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/**
	 * Event join: the code in the token, event or ietf field, looked up in events.txt, gives the
	 * XMPP account, room and media of the guest, or the reason the server refuses it
	 */
	private static void join(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for(String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if(kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String entry = null;
		for(String field : new String[] { "token", "event", "ietf" }) {
			if(form.get(field) != null)
				entry = lookup("events.txt", field + " " + form.get(field));
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weblite>\n");
		int status = 200;
		if(entry == null || !"login".equals(form.get("action")) || form.get("name") == null) {
			status = 404;
		} else if(entry.startsWith("refused ")) {
			xml.append(element("result", "error")).append(element("reason", entry.substring(8)));
		} else {
			/* account password room media */
			String[] e = entry.split(" ");
			xml.append(element("result", "ok")).append(element("username", e[0])).append(element("password", e[1]))
				.append(element("name", form.get("name"))).append(element("autojoin", e[2])).append(element("media", e[3]));
		}
		xml.append("</weblite>\n");
		reply(ex, status, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String element(String name, String value) {
		return "  <" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">\n";
	}

	/** What follows key on its line of a data file, or null */
	private static String lookup(String data, String key) throws IOException {
		List<String> lines = Files.readAllLines(new File(root, data).toPath(), StandardCharsets.UTF_8);
		for(String line : lines) {
			if(line.startsWith(key + " "))
				return line.substring(key.length() + 1).trim();
		}
		return null;
	}

	private static String type(String path) {
		if(path.endsWith(".json"))
			return "application/json";
		if(path.endsWith(".png"))
			return "image/png";
		if(path.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "text/plain; charset=utf-8";
	}

	/** Sends a body with its ETag (304 when If-None-Match holds it), gzipped when the client asks */
	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		String tag;
		try {
			tag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
		} catch(NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("ETag", tag);
		if(tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if(accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try(GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		reply(ex, 200, type, body);
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if(type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
