/*
 * Stands in for the conference server's collaboration services behind the components space.torvoria
 * and torvoria.torvoria: ConferenceComponent hands it the IQs it does not answer itself. Presentations
 * (upload permission, the preloaded ones that Uploads stored under target/stubs/files, their grant,
 * slide triggers), file sharing, the whiteboard, shared text (HtmlEdit) and feedback are relayed to
 * the room's occupants, whom the MUC service lists (disco#items), the whiteboard's commands to those
 * who joined it (the sender included, as the app draws nothing itself); a client's whiteboard "port"
 * request at its join is answered (by ConferenceComponent) and followed by a Version request, and the
 * client's Version answer by the room's pushes: Streaming (its RTSP address) and AsteriskStatus. A
 * caller joining the media bridge (SipBridge's scheduler Watch) gets the ReInvite push.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Collab {
	/** Where Uploads keeps what is uploaded: room/presentationId/files */
	static final String FILES = "target/stubs/files";
	/* disco#items requests in flight: id -> what to do with the occupants' real JIDs */
	static final Map<String, Consumer<List<String>>> waiting = new ConcurrentHashMap<String, Consumer<List<String>>>();
	/* the whiteboard's members, per room */
	static final Map<String, Set<String>> wbMembers = new ConcurrentHashMap<String, Set<String>>();
	/* shared text: document id -> room, and its editor */
	static final Map<String, String> docs = new ConcurrentHashMap<String, String>(), editors = new ConcurrentHashMap<String, String>();
	/* full JIDs by bare JID, and the room each joined (the "port" request) */
	static final Map<String, String> jids = new ConcurrentHashMap<String, String>(), rooms = new ConcurrentHashMap<String, String>();
	static int ids = 0;
	static boolean watching = false;

	/** Handles an IQ get/set; false leaves it to ConferenceComponent */
	static boolean handle(ConferenceComponent c, Element iq, String ns) throws Exception {
		Element q = ConferenceComponent.firstChild(iq);
		String from = iq.getAttribute("from"), room = text(q, "conferenceId");
		jids.put(from.split("/")[0], from);
		watch(c);
		if(ns.equals("jabber:iq:spaceclpresentations")) {
			presentation(c, iq, q, room);
		} else if(ns.equals("jabber:iq:spaceclslidetrigger")) {
			String n = text(q, "slideNumber"), id = text(q, "presentationId");
			String url = "stop".equals(n) ? "stop" : room + "/" + id + "/" + room + "-" + id + String.format("-%04d.jpg", Integer.parseInt(n) - 1);
			broadcast(c, room, "<query xmlns='jabber:iq:spaceclslidetrigger'>" + el("conferenceId", room) + el("presentationId", id)
					+ el("slideNumber", n) + el("slideURL", url) + el("webServerRoot", files())
					+ el("presenter", text(q, "presenter")) + el("scribe", text(q, "scribe")) + "</query>");
		} else if(ns.equals("jabber:iq:spacecl:share:file")) {
			broadcast(c, room.split("@")[0], xml(q));
		} else if(ns.equals("jabber:iq:spaceclfeedback")) {
			broadcast(c, room, xml(q));
		} else if(ns.equals("jabber:iq:torvoria:whiteboard")) {
			whiteboard(c, from, q);
			return !"port".equals(text(q, "command"));
		} else if(ns.equals("jabber:iq:spacecledit")) {
			edit(c, from, q, room);
		} else if(ns.equals("jabber:iq:torvoria:version")) {
			/* The client's features known, the room's media info follows */
			room = rooms.get(from);
			if(room != null && "1".equals(text(q, "presentation"))) {
				c.send(push(from, c.domain, "<query xmlns='jabber:iq:torvoria:asterisk'>" + el("status", "up") + "</query>"));
				c.send(push(from, c.domain, "<query xmlns='jabber:iq:torvoria:streaming'>" + el("conferenceId", room)
						+ el("rtsp", "rtsp://" + ConferenceComponent.settings.get("rtspHost") + "/" + room) + el("status", "started") + "</query>"));
			}
		} else {
			return false;
		}
		return true;
	}

	static void presentation(ConferenceComponent c, Element iq, Element q, String room) throws Exception {
		File dir = new File(FILES, room);
		if("getList".equals(text(q, "statusUpload"))) {
			StringBuilder list = new StringBuilder("<presentations>");
			for(File p : dir.isDirectory() ? dir.listFiles() : new File[0]) {
				for(String f : p.list()) {
					if(slides(room, p.getName()) > 0 && !f.endsWith(".jpg"))
						list.append("<file id='" + esc(p.getName()) + "' name='" + esc(f) + "'/>");
				}
			}
			c.reply(iq, "<query xmlns='jabber:iq:spaceclpresentations'>" + el("conferenceId", room)
					+ el("statusUpload", "presentationsList") + el("presentationsList", list + "</presentations>") + "</query>");
			return;
		}
		String id = text(q, "presentationId"), root = files();
		int n = slides(room, id);
		if(n == 0)
			id = String.valueOf(System.currentTimeMillis());
		c.reply(iq, "<query xmlns='jabber:iq:spaceclpresentations'>" + el("conferenceId", room) + el("presentationId", id)
				+ el("statusUpload", "upload") + el("targetServer", root) + "</query>");
		if(n > 0) {
			/* A preloaded presentation: granted with its slides */
			StringBuilder s = new StringBuilder();
			for(int i = 0; i < n; i++)
				s.append("<slide number='" + (i + 1) + "' url='" + esc(room + "-" + id + String.format("-%04d.jpg", i)) + "' access='public'/>");
			c.send(push(iq.getAttribute("from"), c.domain, "<query xmlns='jabber:iq:torvoria:presentation:control'>" + el("conferenceId", room)
					+ el("presentationId", id) + el("command", "grant") + el("webServerRoot", root) + el("currentSlide", "1")
					+ "<slides>" + s + "</slides></query>"));
		}
	}

	/** The slides of a presentation that Uploads rendered: room-id-000N.jpg */
	static int slides(String room, String id) {
		int n = 0;
		while(id != null && new File(FILES, room + "/" + id + "/" + room + "-" + id + String.format("-%04d.jpg", n)).isFile())
			n++;
		return n;
	}

	static void whiteboard(ConferenceComponent c, String from, Element q) throws Exception {
		String room = text(q, "conferenceID"), command = text(q, "command");
		Set<String> members = wbMembers.computeIfAbsent(room, r -> ConcurrentHashMap.newKeySet());
		if(command.equals("port")) {
			/* A client joins the room: ask what it supports */
			rooms.put(from, room);
			c.send(push(from, c.domain, "<query xmlns='jabber:iq:torvoria:version'>" + el("status", "request") + "</query>"));
		} else if(command.equals("join")) {
			members.add(from);
		} else if(command.equals("leave")) {
			members.remove(from);
		} else {
			for(String m : members)
				c.send(push(m, c.domain, xml(q)));
		}
	}

	static void edit(ConferenceComponent c, String from, Element q, String room) throws Exception {
		String action = text(q, "action"), id = text(q, "id"), user = text(q, "user");
		String head = "<query xmlns='jabber:iq:spacecledit'>" + el("user", user);
		if(action.equals("create")) {
			id = "doc" + (++ids);
			docs.put(id, room);
			broadcast(c, room, head + el("conferenceId", room) + el("action", "create") + el("id", id) + el("version", "0") + "</query>");
		} else if(action.equals("rammotoken") && docs.containsKey(id)) {
			boolean request = "request".equals(text(q, "permission"));
			if(request && editors.containsKey(id)) {
				c.send(push(from, c.domain, head + el("action", action) + el("permission", "denied") + el("id", id) + "</query>"));
				return;
			}
			if(request)
				editors.put(id, user);
			else
				editors.remove(id, user);
			broadcast(c, docs.get(id), head + el("action", action) + el("permission", request ? "accepted" : "released") + el("id", id) + "</query>");
		} else if((action.equals("update") || action.equals("destroy")) && user.equals(editors.get(id))) {
			broadcast(c, docs.get(id), xml(q));
			if(action.equals("destroy")) {
				docs.remove(id);
				editors.remove(id);
			}
		}
	}

	/** Sends a query to every occupant of the room (their real JIDs, from the MUC service) */
	static void broadcast(ConferenceComponent c, String room, String query) throws Exception {
		String id = "collab" + (++ids);
		waiting.put(id, occupants -> {
			for(String o : occupants) {
				try {
					c.send(push(o, c.domain, query));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		c.send("<iq type='get' id='" + id + "' from='" + c.domain + "' to='" + esc(room) + "@" + ConferenceComponent.MUC
				+ "'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
	}

	/** A result or error that ConferenceComponent did not wait for */
	static void result(Element iq) {
		Consumer<List<String>> then = waiting.remove(iq.getAttribute("id"));
		if(then == null)
			return;
		List<String> occupants = new ArrayList<String>();
		NodeList items = iq.getElementsByTagNameNS("*", "item");
		for(int i = 0; i < items.getLength(); i++)
			occupants.add(((Element)items.item(i)).getAttribute("name"));
		then.accept(occupants);
	}

	/** Watches the media bridge's callers (once): a caller who joins gets the room's ReInvite */
	static synchronized void watch(ConferenceComponent c) {
		if(watching || !c.domain.startsWith("torvoria."))
			return;
		watching = true;
		new Thread(() -> {
			while(true) {
				try(Socket s = new Socket(ConferenceComponent.settings.get("asteriskIp"), 2346)) {
					OutputStream out = s.getOutputStream();
					out.write("XconScheduler: Watch\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					Map<String, String> h = new HashMap<String, String>();
					for(String l; (l = in.readLine()) != null; ) {
						if(!l.isEmpty()) {
							h.put(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim());
							continue;
						}
						/* The bridge's conference is the room id that the caller dialled: the room it joined */
						String jid = jids.get(h.get("Username") + "@" + ConferenceComponent.SERVER), room = h.get("ConferenceID");
						if(jid != null && "Joined".equals(h.get("XconScheduler")) && room != null && room.equals(rooms.get(jid)))
							c.send(push(jid, c.domain, "<query xmlns='jabber:iq:torvoria:bfcp'>" + el("conferenceId", room)
									+ el("userId", h.get("UserID")) + el("bfcpServerPort", ConferenceComponent.settings.get("bfcpPort"))
									+ el("audio", "1") + el("video", "2") + el("fenlanor", "1")
									+ el("fenlaNorPktPort", ConferenceComponent.settings.get("wbPort")) + "</query>"));
						h.clear();
					}
				} catch(Exception e) {
					/* The bridge is not up (yet) */
				}
				try {
					Thread.sleep(2000);
				} catch(InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/** The web root of the uploaded files */
	static String files() {
		return "http://" + ConferenceComponent.settings.get("webHost") + "/files/";
	}

	static String push(String to, String from, String query) {
		return "<iq type='set' id='push" + (++ids) + "' from='" + from + "' to='" + esc(to) + "'>" + query + "</iq>";
	}

	/** A query back as XML */
	static String xml(Element e) {
		return xml(e, " xmlns='" + e.getNamespaceURI() + "'");
	}

	static String xml(Element e, String ns) {
		StringBuilder s = new StringBuilder("<" + e.getLocalName() + ns);
		NamedNodeMap attrs = e.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
			s.append(" " + ((Attr)attrs.item(i)).getName() + "='" + esc(((Attr)attrs.item(i)).getValue()) + "'");
		s.append(">");
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			s.append(n instanceof Element ? xml((Element)n, "") : esc(n.getTextContent()));
		return s + "</" + e.getLocalName() + ">";
	}

	static String text(Element e, String name) {
		return e == null ? null : ConferenceComponent.text(e, name);
	}

	static String el(String name, String value) {
		return ConferenceComponent.element(name, value);
	}

	static String esc(String s) {
		return ConferenceComponent.esc(s);
	}
}
