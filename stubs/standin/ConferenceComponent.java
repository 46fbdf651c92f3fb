/*
 * Stands in for the conference server's XMPP components space.torvoria and torvoria.torvoria,
 * which connect to the XMPP server (stubs/prosody) as XEP-0114 external components. It answers
 * the custom IQs that XmppService sends (ConferenceList, RoomAssociations, ConferenceUsers, the
 * whiteboard "port" request) from its data file and from the rooms' real occupants, which it
 * asks the MUC service for (disco#items). Usage: ConferenceComponent [data file]
 */
package standin;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConferenceComponent implements Runnable {
	static final String SERVER = "torvoria", MUC = "conference." + SERVER, SECRET = "torvoria";
	/* key=value settings and conference lines (id/state/number/access/subject[/password]) of the data file */
	static final Map<String, String> settings = new HashMap<String, String>();
	static final List<String[]> conferences = new ArrayList<String[]>();

	final String domain;
	OutputStream out;
	/* disco#items requests in flight: our id -> the ConferenceUsers request that asked for it */
	final Map<String, Element> pending = new ConcurrentHashMap<String, Element>();
	int ids = 0;

	ConferenceComponent(String domain) {
		this.domain = domain;
	}

	public static void main(String[] args) throws Exception {
		for(String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/standin/conferences.txt"))) {
			if(line.startsWith("#") || line.trim().isEmpty())
				continue;
			int eq = line.indexOf('=');
			if(eq > 0 && line.indexOf('/') < 0)
				settings.put(line.substring(0, eq), line.substring(eq + 1));
			else
				conferences.add(line.split("/"));
		}
		new Thread(new ConferenceComponent("space." + SERVER)).start();
		new Thread(new ConferenceComponent("torvoria." + SERVER)).start();
	}

	@Override
	public void run() {
		try(Socket socket = new Socket(SERVER, 5347)) {
			out = socket.getOutputStream();
			send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
			XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			in.nextTag();
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					(in.getAttributeValue(null, "id") + SECRET).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest)
				hex.append(String.format("%02x", b));
			send("<handshake>" + hex + "</handshake>");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			while(in.next() != XMLStreamConstants.END_DOCUMENT) {
				if(!in.isStartElement())
					continue;
				Element stanza = read(in, doc);
				if(stanza.getLocalName().equals("handshake")) {
					System.out.println(domain + " connected");
					if(domain.startsWith("space."))
						createPrivateRooms();
				} else if(stanza.getLocalName().equals("iq")) {
					handleIq(stanza);
				} else if(stanza.getLocalName().equals("error")) {
					System.out.println(domain + ": stream error " + stanza.getTextContent());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println(domain + " disconnected");
	}

	/* Private rooms carry their password from the start: join to create, configure, leave (the room persists) */
	void createPrivateRooms() throws Exception {
		for(String[] c : conferences) {
			if(!c[3].equals("Private") || c.length < 6)
				continue;
			String room = c[0] + "@" + MUC;
			send("<presence from='" + domain + "' to='" + room + "/" + domain + "'><x xmlns='http://jabber.org/protocol/muc'><password>"
					+ esc(c[5]) + "</password></x></presence>");
			send("<iq type='set' id='config" + (ids++) + "' from='" + domain + "' to='" + room + "'>"
					+ "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
					+ field("FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig") + field("muc#roomconfig_persistentroom", "1")
					+ field("muc#roomconfig_passwordprotectedroom", "1") + field("muc#roomconfig_roomsecret", c[5])
					+ field("muc#roomconfig_roomname", c[4]) + "</x></query></iq>");
			send("<presence type='unavailable' from='" + domain + "' to='" + room + "/" + domain + "'/>");
		}
	}

	void handleIq(Element iq) throws Exception {
		String type = iq.getAttribute("type"), from = iq.getAttribute("from");
		if(type.equals("result") || type.equals("error")) {
			Element request = pending.remove(iq.getAttribute("id"));
			if(request != null)
				replyUsers(request, type.equals("result") ? iq : null);
			else
				Collab.result(iq);
			return;
		}
		Element query = firstChild(iq);
		String ns = query == null ? "" : query.getNamespaceURI();
		if(Collab.handle(this, iq, ns)) {
			/* the collaboration IQs: Collab */
		} else if(ns.equals("jabber:iq:spacecl")) {
			StringBuilder list = new StringBuilder();
			for(String[] c : conferences)
				list.append(String.join("/", c[0], c[1], c[2], c[3], c[4])).append(',');
			reply(iq, "<query xmlns='jabber:iq:spacecl'>" + element("focusAsterisk", settings.get("focusAsterisk"))
					+ element("asteriskIp", settings.get("asteriskIp")) + element("conferenceNumber", list.toString())
					+ element("prefixList", settings.get("prefixList")) + "</query>");
		} else if(ns.equals("jabber:iq:torvoria:rooms:associations")) {
			reply(iq, "<query xmlns='jabber:iq:torvoria:rooms:associations'/>");
		} else if(ns.equals("jabber:iq:spaceclusers")) {
			String id = "users" + (ids++);
			pending.put(id, iq);
			send("<iq type='get' id='" + id + "' from='" + domain + "' to='" + esc(text(query, "conferenceId")) + "@" + MUC
					+ "'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
		} else if(ns.equals("jabber:iq:torvoria:whiteboard") && "port".equals(text(query, "command"))) {
			reply(iq, "<query xmlns='jabber:iq:torvoria:whiteboard'>" + element("port", settings.get("wbPort"))
					+ element("conferenceID", text(query, "conferenceID")) + element("command", "port") + "</query>");
		} else {
			send("<iq type='error' id='" + esc(iq.getAttribute("id")) + "' from='" + domain + "' to='" + esc(from)
					+ "'><error type='cancel'><feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}
	}

	/* ConferenceUsers' users: a map's text, {nick=[nick, real jid], ...}, as XmppService splits it */
	void replyUsers(Element request, Element items) throws Exception {
		Element query = firstChild(request);
		StringBuilder users = new StringBuilder();
		NodeList list = items == null ? null : items.getElementsByTagNameNS("*", "item");
		for(int i = 0; list != null && i < list.getLength(); i++) {
			Element item = (Element)list.item(i);
			String nick = item.getAttribute("jid").substring(item.getAttribute("jid").indexOf('/') + 1);
			users.append(users.length() == 0 ? "{" : ", ").append(nick).append("=[").append(nick).append(", ")
					.append(item.getAttribute("name")).append("]");
		}
		if(users.length() > 0)
			users.append("}");
		reply(request, "<query xmlns='jabber:iq:spaceclusers'>" + element("conferenceId", text(query, "conferenceId"))
				+ element("users", users.toString()) + "</query>");
	}

	void reply(Element iq, String child) throws Exception {
		send("<iq type='result' id='" + esc(iq.getAttribute("id")) + "' from='" + domain + "' to='"
				+ esc(iq.getAttribute("from")) + "'>" + child + "</iq>");
	}

	synchronized void send(String xml) throws Exception {
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static Element read(XMLStreamReader in, Document doc) throws Exception {
		Element e = doc.createElementNS(in.getNamespaceURI(), in.getLocalName());
		for(int i = 0; i < in.getAttributeCount(); i++)
			e.setAttribute(in.getAttributeLocalName(i), in.getAttributeValue(i));
		while(in.next() != XMLStreamConstants.END_ELEMENT) {
			if(in.isStartElement())
				e.appendChild(read(in, doc));
			else if(in.isCharacters())
				e.appendChild(doc.createTextNode(in.getText()));
		}
		return e;
	}

	static Element firstChild(Element e) {
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if(n instanceof Element)
				return (Element)n;
		return null;
	}

	static String text(Element e, String name) {
		NodeList list = e.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	/* A child element as the IQ classes' introspection reads it; a null value is left out */
	static String element(String name, String value) {
		return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String field(String var, String value) {
		return "<field var='" + var + "'><value>" + esc(value) + "</value></field>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
