package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Rectangle figure.
 */
public class Rectangle extends Figure {
	Rect r = null;
	
	/**
	 * Creates a new Rectangle figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Rectangle(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Rectangle to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing rectangle");
		this.color = this.parseColor(this.wb.getColor());
		this.width = Float.parseFloat(this.wb.getDotWidth());
		if(this.wb.getDash() != null && this.wb.getDash().equals("true"))
			this.dash = true;
		
		// Setup the path of the rectangle and its contour/fill
		this.r = new Rect();
		WhiteboardFigure wbf = this.wb.getFigure();
		// getBeFill must be non-null here, since only getDash is null-checked.
		if(wbf.getBeFill().equals("true"))
			this.fill = true;
		// Make sure these are ordered correctly
		int x1 = Integer.parseInt(wbf.getX1());
		// Coordinates must be integer strings; "10.5" throws NumberFormatException.
		int x2 = Integer.parseInt(wbf.getX2());
		// Swapping normalizes the rectangle, e.g. x1=90, x2=30 gives left 30, right 90, so any two
		// opposite corners work.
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
	 * Draws the Rectangle in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		paint.setColor(this.color);
		paint.setStrokeWidth(this.width); 
		// Dashing also applies to the outline only when fill is false, since FILL style has no
		// outline.
		if(this.dash)
			paint.setPathEffect(new DashPathEffect(new float[] { this.getDotFull(), this.getDotEmpty() }, 1));
		if(this.fill)
			paint.setStyle(Paint.Style.FILL);
		else
			paint.setStyle(Paint.Style.STROKE);
		// The dash is cleared afterwards so later figures drawn with the same Paint stay solid.
		canvas.drawRect(this.r, paint);
		// Done
		if(this.dash)
			paint.setPathEffect(null);
	}
}
