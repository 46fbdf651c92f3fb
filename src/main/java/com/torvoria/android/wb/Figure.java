package com.torvoria.android.wb;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torvoria.android.wb.figures.Arrow;
import com.torvoria.android.wb.figures.Background;
import com.torvoria.android.wb.figures.Clipart;
import com.torvoria.android.wb.figures.Ellipse;
import com.torvoria.android.wb.figures.Highlight;
import com.torvoria.android.wb.figures.Laser;
import com.torvoria.android.wb.figures.Line;
import com.torvoria.android.wb.figures.Pencil;
import com.torvoria.android.wb.figures.Rectangle;
import com.torvoria.android.wb.figures.Rubber;
import com.torvoria.android.wb.figures.Text;
import com.torvoria.android.xmpp.iq.Whiteboard;

/**
 * This class represents a whiteboard object. 
 *
 */
public class Figure {
	/** The whiteboard object to render in this WhiteboardView */
	protected Whiteboard wb = null;
	/** The main color the figure should be rendered with */
	protected int color = Color.BLACK;
	/** The width of the figure, in case we're drawing an open figure */
	protected float width = 1;
	/** A boolean for rendering a solid colored figure */
	protected boolean fill = false;
	/** A boolean that indicates whether to use a dashed path when drawing */
	protected boolean dash = false;
	
	/**
	 * Builds a Figure based on a Whiteboard object
	 * @param wb			The Whiteboard object this Figure will be created from
	 */
	public Figure(Whiteboard wb) {
		this.wb = wb;
	}
	
	/**
	 * Return the Whiteboard object instance this Figure represents 
	 * @return the Whiteboard object instance this Figure represents 
	 */
	public Whiteboard getWhiteboardObject() {
		return wb;
	}
	
	/**
	 * Returns the id of the packet that created this Figure 
	 * @return the id of the packet that created this Figure 
	 */
	public String getId() {
		// Null when no Whiteboard object is set.
		return (wb == null) ? null : wb.getWbPacketID();
	}
	
	/**
	 * Returns the author of the whiteboard figure
	 * @return the author of the whiteboard figure 
	 */
	public String getAuthor() {
		return (wb == null) ? null : wb.getAuthor();
	}
	
	/**
	 * @return the length of the drawn part of a dash in a dashed path 
	 */
	protected int getDotFull() {
		// Dashed paths alternate 10 drawn units with 5 empty ones, a 15-unit cycle.
		return 10;
	}
	/**
	 * @return the length of the gap between dashes in a dashed path 
	 */
	protected int getDotEmpty() {
		return 5;
	}
	
	/**
	 * Parses a decimal string holding an RGB/ARGB value to an int representing the same color
	 * @param color		The string to parse
	 * @return The equivalent integer representation of the RGB/ARGB octects
	 */
	protected int parseColor(String color) {
		// The decimal string becomes "#" plus its hex form for Color.parseColor, six digits for an
		// RGB value and eight for an ARGB one. E.g. "65280" gives "#00ff00" (green) and
		// "-16777216" gives "#ff000000" (opaque black). Null and "0" give black without parsing.
		int res = Color.BLACK;
		if(color != null && !color.equals("0")) {
			// A non-numeric string makes Integer.parseInt throw NumberFormatException.
			int value = Integer.parseInt(color);
			String hex = String.format((value >>> 24) == 0 ? "#%06x" : "#%08x", value);
			res = Color.parseColor(hex);
		}
		return res;
	}
	
	/** Prepares the figure to be drawn */
	protected void prepare() {
		// Subclasses override this to recompute their drawing data from wb; nothing is done here.
	}
	
	/**
	 * Takes a Whiteboard object and prepares the Figure for rendering
	 * @param w		The Whiteboard object this Figure will be created from
	 */
	public void move(Whiteboard w) {
		// wb is replaced before prepare() so that the new state is the one prepared.
		wb = w;
		prepare();
	}
	
	/**
	 * Renders the Figure with the Canvas and Paint supplied 
	 * @param c		The Canvas where the figure must be rendered
	 * @param p		The Paint object to use for rendering
	 */
	public void draw(Canvas c, Paint p) {}
	
	/**
	 * Names are matched exactly and case-sensitively. Unknown names and a null wbo give null.
	 * getFigure() must not return null.
	 */
	public static Figure parse(Whiteboard wbo) {
		Figure figure = null;
		if(wbo != null) {
			if(wbo.getFigure().getObject().equals("ARROW")) {
				figure = new Arrow(wbo);
			} else if(wbo.getFigure().getObject().equals("BG_IMAGE")) {
				figure = new Background(wbo);
			}  else if(wbo.getFigure().getObject().equals("CLIP_ART")) {
				figure = new Clipart(wbo);
			} else if(wbo.getFigure().getObject().equals("ELLIPSE")) {
				figure = new Ellipse(wbo);
			} else if(wbo.getFigure().getObject().equals("HIGHLIGHT")) {
				figure = new Highlight(wbo);
			} else if(wbo.getFigure().getObject().equals("LASER")) {
				figure = new Laser(wbo);
			} else if(wbo.getFigure().getObject().equals("LINE")) {
				figure = new Line(wbo);
			} else if(wbo.getFigure().getObject().equals("PENCIL")) {
				figure = new Pencil(wbo);
			} else if(wbo.getFigure().getObject().equals("RECT")) {
				figure = new Rectangle(wbo);
			} else if(wbo.getFigure().getObject().equals("TEXT")) {
				figure = new Text(wbo);
			} else if(wbo.getFigure().getObject().equals("RUBBER")) {
				figure = new Rubber(wbo);
			}
		}
		return figure;
	}
}
