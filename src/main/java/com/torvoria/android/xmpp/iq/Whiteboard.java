/*
 * Carries whiteboard drawing actions as a Smack IQ in the jabber:iq:torvoria:whiteboard namespace.
 * It builds the outgoing query XML and also reads an incoming query back into a new Whiteboard.
 * Scalar settings sit directly on the IQ as strings. The shape being drawn lives in a single
 * WhiteboardFigure, written as a nested figure element that carries its kind in an object
 * attribute. On output, null values are skipped and empty strings become self-closing elements.
 * The two coordinate lists travel as comma-joined text and are split back into lists on input.
 */
package com.torvoria.android.xmpp.iq;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Whiteboard extends IQ implements IQProvider {

	/**
	 * A fixed set of command names. The command field itself stores the plain string, so
	 * conversions go through toString and fromString.
	 */
	public static class Command {
		public final static Command PORT = new Command("port");
		public final static Command WRITE = new Command("write");
		public final static Command MOVE = new Command("move");
		public final static Command UNDO = new Command("undo");
		public final static Command IMAGE = new Command("image");
		public final static Command CLEAR = new Command("clear");

		private String value;

		private Command(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}

		/**
		 * Lower-cases the input before matching, so "WRITE" and "Write" both resolve to WRITE.
		 * Null or an unrecognized name such as "erase" yields null rather than an exception.
		 */
		public static Command fromString(String command) {
			Command result = null;
			if (command != null) {
				String command_norm = command.toLowerCase();
				if (PORT.toString().equals(command_norm)) {
					result = PORT;
				} else if (WRITE.toString().equals(command_norm)) {
					result = WRITE;
				} else if (MOVE.toString().equals(command_norm)) {
					result = MOVE;
				} else if (UNDO.toString().equals(command_norm)) {
					result = UNDO;
				} else if (IMAGE.toString().equals(command_norm)) {
					result = IMAGE;
				} else if (CLEAR.toString().equals(command_norm)) {
					result = CLEAR;
				}

			}
			return result;
		}
	}
	/**
	 * All settings are kept as text, numbers included, so a dotWidth of "1" is sent verbatim
	 * without any formatting.
	 */
	private String port;
	private String conferenceID;
	private String command;
	private String wboardID;
	private String color;
	private String wbPacketID;
	private String dotWidth;
	private String dash;
	private String author;
	/**
	 * Holds at most one figure per packet; while it is null, no figure element is written.
	 */
	private WhiteboardFigure figure;

	public WhiteboardFigure getFigure() {
		return figure;
	}

	public void setFigure(WhiteboardFigure wbFigure) {
		this.figure = wbFigure;
	}

	public Whiteboard() {
	}

	public Whiteboard(String xml) {

	}

	// This method override the abstract one declared in the IQ class from SMACK.
	// It will be called during the packet generation process. Add here your
	// expected
	// custom tags.
	@Override
	public String getChildElementXML() {
		// Children are emitted in a fixed order, scalar fields first and the figure last. The
		// parser below matches by element name, so it does not depend on this order.
		StringBuffer buf = new StringBuffer();
		buf.append("<query xmlns=\"jabber:iq:torvoria:whiteboard\">");
		if (port != null) {
			if (port.equals(""))
				buf.append("<port/>");
			else
				buf.append("<port>").append(StringUtils.escapeForXML(port)).append("</port>");
		}
		if (conferenceID != null) {
			if (conferenceID.equals(""))
				buf.append("<conferenceID/>");
			else
				buf.append("<conferenceID>").append(StringUtils.escapeForXML(conferenceID))
						.append("</conferenceID>");
		}
		if (command != null) {
			if (command.equals(""))
				buf.append("<command/>");
			else
				buf.append("<command>").append(StringUtils.escapeForXML(command)).append("</command>");
		}
		if (wboardID != null) {
			if (wboardID.equals(""))
				buf.append("<wboardID/>");
			else
				buf.append("<wboardID>").append(StringUtils.escapeForXML(wboardID)).append("</wboardID>");
		}
		if (color != null) {
			if (color.equals(""))
				buf.append("<color/>");
			else
				buf.append("<color>").append(StringUtils.escapeForXML(color)).append("</color>");
		}
		if (wbPacketID != null) {
			if (wbPacketID.equals(""))
				buf.append("<wbPacketID/>");
			else
				buf.append("<wbPacketID>").append(StringUtils.escapeForXML(wbPacketID))
						.append("</wbPacketID>");
		}
		if (dotWidth != null) {
			if (dotWidth.equals(""))
				buf.append("<dotWidth/>");
			else
				buf.append("<dotWidth>").append(StringUtils.escapeForXML(dotWidth)).append("</dotWidth>");
		}
		if (dash != null) {
			if (dash.equals(""))
				buf.append("<dash/>");
			else
				buf.append("<dash>").append(StringUtils.escapeForXML(dash)).append("</dash>");
		}
		if (author != null) {
			if (author.equals(""))
				buf.append("<author/>");
			else
				buf.append("<author>").append(StringUtils.escapeForXML(author)).append("</author>");
		}

		// The object attribute value is escaped as well, since it sits inside double quotes. When
		// there is no object value, a bare figure tag is written instead.
		if (figure != null) {
			if (figure.getObject() != null)
				buf.append("<figure object=\"" + StringUtils.escapeForXML(figure.getObject().toString())
						+ "\">");
			else
				buf.append("<figure>");
			if (figure.getX() != null) {
				if (figure.getX().equals(""))
					buf.append("<x/>");
				else
					buf.append("<x>").append(StringUtils.escapeForXML(figure.getX())).append("</x>");
			}
			if (figure.getY() != null) {
				if (figure.getY().equals(""))
					buf.append("<y/>");
				else
					buf.append("<y>").append(StringUtils.escapeForXML(figure.getY())).append("</y>");
			}
			if (figure.getX1() != null) {
				if (figure.getX1().equals(""))
					buf.append("<x1/>");
				else
					buf.append("<x1>").append(StringUtils.escapeForXML(figure.getX1())).append("</x1>");
			}
			if (figure.getY1() != null) {
				if (figure.getY1().equals(""))
					buf.append("<y1/>");
				else
					buf.append("<y1>").append(StringUtils.escapeForXML(figure.getY1())).append("</y1>");
			}
			if (figure.getX2() != null) {
				if (figure.getX2().equals(""))
					buf.append("<x2/>");
				else
					buf.append("<x2>").append(StringUtils.escapeForXML(figure.getX2())).append("</x2>");
			}
			if (figure.getY2() != null) {
				if (figure.getY2().equals(""))
					buf.append("<y2/>");
				else
					buf.append("<y2>").append(StringUtils.escapeForXML(figure.getY2())).append("</y2>");
			}
			// Joins the list with commas, so ["10","20","30"] becomes "10,20,30", and an empty
			// list is sent as <vector_X/>. Escaping happens after the join, so the commas pass
			// through unchanged.
			if (figure.getVector_X() != null) {
				if (!figure.getVector_X().isEmpty()) {
					String vectorX = "";
					ArrayList<String> vextor_X = figure.getVector_X();
					for (int i = 0; i < figure.getVector_X().size(); i++) {
						vectorX += vextor_X.get(i);
						if (i != figure.getVector_X().size() - 1)
							vectorX += ",";
					}
					buf.append("<vector_X>").append(StringUtils.escapeForXML(vectorX))
							.append("</vector_X>");
				} else
					buf.append("<vector_X/>");
			}
			// Same comma joining as vector_X, applied to the second coordinate list.
			if (figure.getVector_Y() != null) {
				if (!figure.getVector_Y().isEmpty()) {
					String vectorY = "";
					ArrayList<String> vextor_Y = figure.getVector_Y();
					for (int i = 0; i < figure.getVector_Y().size(); i++) {
						vectorY += vextor_Y.get(i);
						if (i != figure.getVector_Y().size() - 1)
							vectorY += ",";
					}
					buf.append("<vector_Y>").append(StringUtils.escapeForXML(vectorY))
							.append("</vector_Y>");
				} else
					buf.append("<vector_Y/>");
			}
			if (figure.getImage() != null) {
				if (figure.getImage().equals(""))
					buf.append("<image/>");
				else
					buf.append("<image>").append(StringUtils.escapeForXML(figure.getImage()))
							.append("</image>");
			}

			if (figure.getFile_type() != null) {
				if (figure.getFile_type().equals(""))
					buf.append("<file_type/>");
				else
					buf.append("<file_type>").append(StringUtils.escapeForXML(figure.getFile_type()))
							.append("</file_type>");
			}
			if (figure.getRadius() != null) {
				if (figure.getRadius().equals(""))
					buf.append("<radius/>");
				else
					buf.append("<radius>").append(StringUtils.escapeForXML(figure.getRadius()))
							.append("</radius>");
			}
			if (figure.getBeFill() != null) {
				if (figure.getBeFill().equals(""))
					buf.append("<beFill/>");
				else
					buf.append("<beFill>").append(StringUtils.escapeForXML(figure.getBeFill()))
							.append("</beFill>");
			}
			if (figure.getText() != null) {
				if (figure.getText().equals(""))
					buf.append("<text/>");
				else
					// free text typed by the user, escaped so it stays inside the element
					buf.append("<text>").append(StringUtils.escapeForXML(figure.getText()))
							.append("</text>");
			}
			// Closed after all optional children, so a figure with no children still yields a
			// matching open and close pair.
			buf.append("</figure>");
		}
		buf.append("</query>");
		return buf.toString();
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getConferenceID() {
		return conferenceID;
	}

	public void setConferenceID(String conferenceID) {
		this.conferenceID = conferenceID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getWboardID() {
		return wboardID;
	}

	public void setWboardID(String wboardID) {
		this.wboardID = wboardID;
	}

	public String getWbPacketID() {
		return wbPacketID;
	}

	public void setWbPacketID(String wbPacketID) {
		this.wbPacketID = wbPacketID;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDotWidth() {
		return dotWidth;
	}

	public void setDotWidth(String dotWidth) {
		this.dotWidth = dotWidth;
	}

	public String getDash() {
		return dash;
	}

	public void setDash(String dash) {
		this.dash = dash;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Builds and returns a fresh Whiteboard, leaving this instance untouched.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Whiteboard wboard = new Whiteboard();
		boolean end = false;
		WhiteboardFigure figure = null;
		// Reads events until the closing query tag. nextText consumes each leaf element through
		// its end tag, so the END_TAG branch only ever sees container ends such as figure and
		// query.
		while (!end) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				if (parser.getName().equals("port")) {
					wboard.setPort(parser.nextText());
				} else if (parser.getName().equals("conferenceID")) {
					wboard.setConferenceID(parser.nextText());
				} else if (parser.getName().equals("command")) {
					wboard.setCommand(parser.nextText());
				} else if (parser.getName().equals("wboardID")) {
					wboard.setWboardID(parser.nextText());
				} else if (parser.getName().equals("wbPacketID")) {
					wboard.setWbPacketID(parser.nextText());

				} else if (parser.getName().equals("color")) {
					wboard.setColor(parser.nextText());
				} else if (parser.getName().equals("dotWidth")) {
					wboard.setDotWidth(parser.nextText());
				} else if (parser.getName().equals("dash")) {
					wboard.setDash(parser.nextText());
				} else if (parser.getName().equals("author")) {
					wboard.setAuthor(parser.nextText());

				}

				else if (parser.getName().equals("figure")) {
					// A new figure is started at each opening figure tag. Its object attribute is
					// read with no namespace, and a missing attribute leaves object null.
					figure = new WhiteboardFigure();
					figure.setObject(parser.getAttributeValue("", "object"));
				} else if (parser.getName().equals("x1")) {
					figure.setX1(parser.nextText());
				} else if (parser.getName().equals("x2")) {
					figure.setX2(parser.nextText());
				} else if (parser.getName().equals("y1")) {
					figure.setY1(parser.nextText());
				} else if (parser.getName().equals("y2")) {
					figure.setY2(parser.nextText());
				} else if (parser.getName().equals("x")) {
					figure.setX(parser.nextText());
				} else if (parser.getName().equals("y")) {
					figure.setY(parser.nextText());
				} else if (parser.getName().equals("vector_X")) {
					// Splits the text on commas and drops empty pieces, so "1,,2" gives [1, 2]. An
					// empty <vector_X/> gives an empty list, which matches how getChildElementXML
					// writes an empty list.
					String vectorX = parser.nextText();
					ArrayList<String> vextorX = new ArrayList<String>();
					String[] xElements = vectorX.split(",");
					for (int i = 0; i < xElements.length; i++) {
						String xElement = xElements[i];
						if ((xElement != null)
								&& (!xElement.equalsIgnoreCase("")))
							vextorX.add(xElement);
					}
					figure.setVector_X(vextorX);
				} else if (parser.getName().equals("vector_Y")) {
					// Mirrors the vector_X handling for the second coordinate list.
					String vectorY = parser.nextText();
					ArrayList<String> vextorY = new ArrayList<String>();
					String[] yElements = vectorY.split(",");
					for (int i = 0; i < yElements.length; i++) {
						String yElement = yElements[i];
						if ((yElement != null)
								&& (!yElement.equalsIgnoreCase("")))
							vextorY.add(yElement);
					}
					figure.setVector_Y(vextorY);
				} else if (parser.getName().equals("image")) {
					figure.setImage(parser.nextText());
				} else if (parser.getName().equals("file_type")) {
					figure.setFile_type(parser.nextText());
				} else if (parser.getName().equals("radius")) {
					figure.setRadius(parser.nextText());
				} else if (parser.getName().equals("beFill")) {
					figure.setBeFill(parser.nextText());
				} else if (parser.getName().equals("text")) {
					figure.setText(parser.nextText());
				}

			} else if (event == XmlPullParser.END_TAG) {
				// The figure is attached only when its end tag arrives. If a packet carried two
				// figures, the second would replace the first.
				if (parser.getName().equals("figure")) {
					wboard.setFigure(figure);
				} else if (parser.getName().equals("query")) {
					end = true;
				}
			}
		}
		return wboard;
	}

	/**
	 * Builds a sample RECT figure spanning (138,100) to (446,314) with fill on, then prints the
	 * full packet via toXML. toXML wraps the payload from getChildElementXML in the iq stanza.
	 */
	public static void main(String[] args) {
		Whiteboard a = new Whiteboard();
		a.setTo("user1@chat.example");
		a.setFrom("user2@chat.example");
		a.setType(Type.GET);
		a.setConferenceID("5551751");
		a.setColor("blue");
		// The command is stored as its string form, here "write".
		a.setCommand(Command.WRITE.toString());
		a.setDash("false");
		a.setWbPacketID("1234");
		a.setAuthor("author1");
		a.setWboardID("34");
		a.setDotWidth("1");
		WhiteboardFigure fig = new WhiteboardFigure();
		// Becomes the attribute value in <figure object="RECT">.
		fig.setObject(WhiteboardFigure.ObjectName.RECT.toString());
		String x1 = "138", y1 = "100", x2 = "446", y2 = "314";
		fig.setX1(x1);
		fig.setY1(y1);
		fig.setX2(x2);
		fig.setY2(y2);
		fig.setBeFill("true");

		a.setFigure(fig);
		System.out.println(a.toXML());
	}

}
