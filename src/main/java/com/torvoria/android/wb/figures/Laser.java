package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Laser figure.
 */
public class Laser extends Figure {
	private boolean ended = false;
	RectF oval = null;
	
	/**
	 * Creates a new Laser figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Laser(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Laser to be drawn
	 */
	@Override
	public void prepare() {
		// Always red, whatever color the figure carries.
		this.color = Color.RED;
		// Twice the given dot width.
		this.width = Float.parseFloat(this.wb.getDotWidth()) * 2;
		WhiteboardFigure wbf = this.wb.getFigure();
		this.fill = true;
		int x = Integer.parseInt(wbf.getX());
		int y = Integer.parseInt(wbf.getY());
		int radius = Integer.parseInt(wbf.getRadius());
		// An invalid position or radius means the laser pointer has gone
		if(radius < 1 || x < 0 || y < 0) {
			// An ended laser leaves oval null; draw checks ended before touching it.
			this.ended = true;
		} else {
			this.oval = new RectF();
			// Bounding box of the circle, e.g. x=20, y=30, radius=5 gives left 15, top 25, right
			// 25, bottom 35.
			this.oval.left = x - radius;
			this.oval.top = y - radius;
			this.oval.right = x + radius;
			this.oval.bottom = y + radius;
		}
	}
	
	/**
	 * Draws the Laser in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		if(!this.ended) {
			paint.setColor(this.color);
			paint.setStrokeWidth(this.width); 
			paint.setStyle(Paint.Style.FILL);
			// Set after setColor so the 100 of 255 translucency is not overwritten, then restored
			// for later figures.
			paint.setAlpha(100);
			canvas.drawOval(this.oval, paint);
			paint.setAlpha(255);
		}
	}
	
	/**
	 * Helper method to check if the Laser has expired
	 * @return True if it needs to be removed, False otherwise
	 */
	public boolean isEnded() {
		// ended is set only in prepare and never cleared.
		return this.ended;
	}
}
