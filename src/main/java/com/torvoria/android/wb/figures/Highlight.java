package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Highlight figure.
 */
public class Highlight extends Figure {
	Rect r = null;
	
	/**
	 * Creates a new Highlight figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Highlight(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Highlight to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing highlight");
		this.color = this.parseColor(this.wb.getColor());
		
		// Setup the highlighted rectangle
		this.r = new Rect();
		WhiteboardFigure wbf = this.wb.getFigure();
		// Make sure these are ordered correctly
		int x1 = Integer.parseInt(wbf.getX1());
		// Coordinates must be integer strings; decimals throw NumberFormatException.
		int x2 = Integer.parseInt(wbf.getX2());
		// Swapping normalizes the rectangle, e.g. y1=80, y2=20 gives top 20, bottom 80.
		if (x1 > x2) {
			int t = x1;
			x1 = x2;
			x2 = t;
		}
		int y1 = Integer.parseInt(wbf.getY1());
		int y2 = Integer.parseInt(wbf.getY2());
		if (y1 > y2) {
			int t = y1;
			y1 = y2;
			y2 = t;
		}
		this.r.left = x1;
		this.r.top = y1;
		this.r.right = x2;
		this.r.bottom = y2;
	}
	
	/**
	 * Draws the Highlight in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		// Draw a semi-transparent filled rectangle
		paint.setColor(this.color);
		paint.setStrokeWidth(1F); 
		paint.setStyle(Paint.Style.FILL);
		// Must come after setColor, which replaces alpha with the color's own. 100 of 255 is about
		// 39% opacity, and alpha is restored to 255 so later figures are opaque.
		paint.setAlpha(100);
		canvas.drawRect(this.r, paint);
		paint.setAlpha(255);
	}
}
