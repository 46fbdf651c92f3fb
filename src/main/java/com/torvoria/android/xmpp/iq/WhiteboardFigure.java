/*
 * Holds the shape data for one whiteboard drawing action as strings and string lists, with no
 * behavior beyond getters and setters. A nested set of named constants lists the shape kinds, and
 * fromString maps text back to them. The Whiteboard packet reads these fields when writing XML and
 * fills them when parsing.
 */
package com.torvoria.android.xmpp.iq;

import java.util.ArrayList;

public class WhiteboardFigure {

	/**
	 * Named shape kinds, each a distinct instance that is compared by reference. toString gives
	 * the upper-case name used as the figure's object attribute.
	 */
	public static class ObjectName {
		public final static ObjectName ARROW = new ObjectName("ARROW");
		public final static ObjectName LINE = new ObjectName("LINE");
		public final static ObjectName RECT = new ObjectName("RECT");
		public final static ObjectName ELLIPSE = new ObjectName("ELLIPSE");
		public final static ObjectName HIGHLIGHT = new ObjectName("HIGHLIGHT");
		public final static ObjectName PENCIL = new ObjectName("PENCIL");
		public final static ObjectName CLIP_ART = new ObjectName("CLIP_ART");
		public final static ObjectName LASER = new ObjectName("LASER");
		public final static ObjectName BG_IMAGE = new ObjectName("BG_IMAGE");
		public final static ObjectName TEXT = new ObjectName("TEXT");

		private String value;

		private ObjectName(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}

		/**
		 * Returns null for null input or an unknown name such as "circle", so callers must handle
		 * a missing match.
		 */
		public static ObjectName fromString(String objectName) {
			ObjectName result = null;
			if (objectName != null) {
				// names are upper case, so normalize to upper case
				String objectNameNorm = objectName.toUpperCase();
				if (ARROW.toString().equals(objectNameNorm)) {
					result = ARROW;
				} else if (RECT.toString().equals(objectNameNorm)) {
					result = RECT;
				} else if (ELLIPSE.toString().equals(objectNameNorm)) {
					result = ELLIPSE;
				} else if (HIGHLIGHT.toString().equals(objectNameNorm)) {
					result = HIGHLIGHT;
				} else if (PENCIL.toString().equals(objectNameNorm)) {
					result = PENCIL;
				} else if (CLIP_ART.toString().equals(objectNameNorm)) {
					result = CLIP_ART;
				} else if (LASER.toString().equals(objectNameNorm)) {
					result = LASER;
				} else if (BG_IMAGE.toString().equals(objectNameNorm)) {
					result = BG_IMAGE;
				} else if (LINE.toString().equals(objectNameNorm)) {
					result = LINE;
				} else if (TEXT.toString().equals(objectNameNorm)) {
					result = TEXT;
				}

			}
			return result;
		}
	}

	/**
	 * The kind of the shape as text, normally the toString of an ObjectName, though the setter
	 * accepts any string.
	 */
	private String object;
	/**
	 * Coordinates are kept as text exactly as sent or received, for example "138"; nothing here
	 * parses or range-checks them.
	 */
	private String x1;
	private String y1;
	private String x2;
	private String y2;
	private String x;
	private String y;
	/**
	 * Point lists that Whiteboard serializes as comma-joined text and rebuilds by splitting on
	 * commas, dropping empty entries.
	 */
	private ArrayList<String> vector_X;
	private ArrayList<String> vector_Y;

	private String file_type;
	private String image;
	/**
	 * The fill flag as text, for example "true" in the Whiteboard sample.
	 */
	private String beFill;
	private String radius;
	private String text;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getX1() {
		return x1;
	}

	public void setX1(String x1) {
		this.x1 = x1;
	}

	public String getX2() {
		return x2;
	}

	public void setX2(String x2) {
		this.x2 = x2;
	}

	public String getY1() {
		return y1;
	}

	public void setY1(String y1) {
		this.y1 = y1;
	}

	public String getY2() {
		return y2;
	}

	public void setY2(String y2) {
		this.y2 = y2;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public ArrayList<String> getVector_X() {
		return vector_X;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show up here.
	 */
	public void setVector_X(ArrayList<String> vector_X) {
		this.vector_X = vector_X;
	}

	public ArrayList<String> getVector_Y() {
		return vector_Y;
	}

	public void setVector_Y(ArrayList<String> vector_Y) {
		this.vector_Y = vector_Y;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getFile_type() {
		return file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public String getBeFill() {
		return beFill;
	}

	public void setBeFill(String beFill) {
		this.beFill = beFill;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
