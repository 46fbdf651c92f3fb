package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Line figure.
 */
public class Line extends Figure {
	private float startX = 0.0F;
	private float stopX = 0.0F;
	private float startY = 0.0F;
	private float stopY = 0.0F;
	
	/**
	 * Creates a new Line figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Line(Whiteboard wb) {
		super(wb);
		this.prepare();
	}

	/**
	 * Prepares the Line to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing line");
		this.color = this.parseColor(this.wb.getColor());
		this.width = Float.parseFloat(this.wb.getDotWidth());
		// Dashed only when the attribute is exactly "true"; null or any other value gives a solid
		// line.
		if(this.wb.getDash() != null && this.wb.getDash().equals("true"))
			this.dash = true;
		
		WhiteboardFigure wbf = this.wb.getFigure();
		// Float coordinates, so decimal values are accepted.
		this.startX = Float.parseFloat(wbf.getX1());
		this.stopX = Float.parseFloat(wbf.getX2());
		this.startY = Float.parseFloat(wbf.getY1());
		this.stopY = Float.parseFloat(wbf.getY2());
	}

	/**
	 * Draws the Line in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		// Start drawing the line
		paint.setColor(this.color);
		paint.setStrokeWidth(this.width); 
		paint.setStyle(Paint.Style.STROKE);
		if(this.dash) {
			// getDotFull is the drawn length, getDotEmpty the gap, and 1 the phase offset.
			paint.setPathEffect(new DashPathEffect(new float[] { this.getDotFull(), this.getDotEmpty() }, 1));			
		}
		// The dash is cleared afterwards so it does not carry over to later figures using this
		// Paint.
		canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, paint);
		// Done
		if(this.dash)
			paint.setPathEffect(null);
	}
}
