/*
 * Stands in for the conference's upload servlets and file server, part of the web stand-in (Web):
 * servletUpload/controllerFiles takes a presentation (multipart parts "floor", room-presentationId[.ext],
 * and "myFile") and makes its slide images with Debian's pdftoppm, room-presentationId-000N.jpg and
 * its -200 and -400 sizes, answering with a <Slide Id="N"/> per slide; servletUpload/transferFile takes
 * a shared file; /files/room/presentationId/ serves both from Collab.FILES.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Uploads {

	static void register(HttpServer server) {
		server.createContext("/servletUpload/controllerFiles", ex -> upload(ex, true));
		server.createContext("/servletUpload/transferFile", ex -> upload(ex, false));
		server.createContext("/files/", Uploads::files);
	}

	/** Stores the file under room/presentationId/ and, for a presentation, renders its slides */
	static void upload(HttpExchange ex, boolean slides) throws IOException {
		Map<String, String> names = new HashMap<String, String>();
		Map<String, byte[]> parts = parts(ex, names);
		String floor = parts.containsKey("floor") ? new String(parts.get("floor"), StandardCharsets.UTF_8) : "";
		String name = names.get("myFile");
		int dash = floor.lastIndexOf('-'), dot = floor.lastIndexOf('.') > dash ? floor.lastIndexOf('.') : floor.length();
		if(dash < 1 || name == null || name.contains("/") || floor.contains("/") || floor.contains("..")) {
			reply(ex, 400, "text/plain", "bad upload".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String room = floor.substring(0, dash), id = floor.substring(dash + 1, dot);
		File dir = new File(Collab.FILES, room + "/" + id);
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), parts.get("myFile"));
		StringBuilder answer = new StringBuilder("<Slides>");
		if(slides) {
			try {
				int n = 0;
				for(String size : new String[] { "", "-200", "-400" })
					n = render(file, dir, room + "-" + id, size);
				for(int i = 1; i <= n; i++)
					answer.append("<Slide Id=\"" + i + "\"/>");
			} catch(InterruptedException e) {
				throw new IOException(e);
			}
		}
		reply(ex, 200, "text/xml", (answer + "</Slides>").getBytes(StandardCharsets.UTF_8));
	}

	/** pdftoppm's pages (page-1.jpg, ...) become base-000N[size].jpg, N from 0; returns their count */
	static int render(File pdf, File dir, String base, String size) throws IOException, InterruptedException {
		File tmp = Files.createTempDirectory("slides").toFile();
		new ProcessBuilder("pdftoppm", "-jpeg", "-scale-to", size.isEmpty() ? "800" : size.substring(1), pdf.getPath(),
				new File(tmp, "page").getPath()).inheritIO().start().waitFor();
		String[] pages = tmp.list();
		Arrays.sort(pages);
		for(int i = 0; i < pages.length; i++)
			Files.move(new File(tmp, pages[i]).toPath(), new File(dir, base + String.format("-%04d", i) + size + ".jpg").toPath());
		tmp.delete();
		return pages.length;
	}

	/** The parts of a multipart/form-data body by name; a file part's file name goes in names */
	static Map<String, byte[]> parts(HttpExchange ex, Map<String, String> names) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		if(type == null || !type.contains("boundary="))
			return parts;
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
		int at = find(body, boundary, 0);
		while(at >= 0) {
			int start = at + boundary.length + 2, headEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = find(body, boundary, start);
			if(headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attribute(head, "name"), file = attribute(head, "filename");
			if(name != null) {
				parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
				if(file != null)
					names.put(name, file);
			}
			at = next;
		}
		return parts;
	}

	static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
	}

	static int find(byte[] data, byte[] what, int from) {
		for(int i = from; i <= data.length - what.length; i++) {
			int j = 0;
			while(j < what.length && data[i + j] == what[j])
				j++;
			if(j == what.length)
				return i;
		}
		return -1;
	}

	/** A stored file; a doubled slash in the path counts as one */
	static void files(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/files/".length()).replaceAll("/+", "/");
		File file = new File(Collab.FILES, path);
		if(path.contains("..") || !file.isFile()) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		reply(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
