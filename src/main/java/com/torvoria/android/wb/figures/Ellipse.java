package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Ellipse figure.
 */
public class Ellipse extends Figure {
	RectF oval = null;
	
	/**
	 * Creates a new Ellipse figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Ellipse(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Ellipse to be drawn
	 */
	@Override
	public void prepare() {
		this.color = this.parseColor(this.wb.getColor());
		this.width = Float.parseFloat(this.wb.getDotWidth());
		if(this.wb.getDash() != null && this.wb.getDash().equals("true"))
			this.dash = true;
		
		// Setup the path of the ellipse and its contour/fill
		this.oval = new RectF();
		WhiteboardFigure wbf = this.wb.getFigure();
		// getBeFill must be non-null here, since only getDash is null-checked.
		if(wbf.getBeFill().equals("true"))
			this.fill = true;
		// Make sure these are ordered correctly
		int x1 = Integer.parseInt(wbf.getX1());
		// Coordinates must be integer strings; "10.5" throws NumberFormatException.
		int x2 = Integer.parseInt(wbf.getX2());
		// Swapping normalizes the bounds, e.g. x1=50, x2=10 gives left 10, right 50, so the drag
		// direction does not matter.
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
		this.oval.left = x1;
		this.oval.top = y1;
		this.oval.right = x2;
		this.oval.bottom = y2;
	}
	
	/**
	 * Draws the Ellipse in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		paint.setColor(this.color);
		paint.setStrokeWidth(this.width); 
		// The dash is cleared after drawing so it does not carry over to later figures drawn with
		// the same Paint.
		if(this.dash)
			paint.setPathEffect(new DashPathEffect(new float[] { this.getDotFull(), this.getDotEmpty() }, 1));
		if(this.fill)
			paint.setStyle(Paint.Style.FILL);
		else
			paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(this.oval, paint);
		// Done
		if(this.dash)
			paint.setPathEffect(null);
	}
}
