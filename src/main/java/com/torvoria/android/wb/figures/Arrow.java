package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Arrow figure.
 */
public class Arrow extends Figure {
	private float startX = 0.0F;
	private float stopX = 0.0F;
	private float startY = 0.0F;
	private float stopY = 0.0F;
	private Path path = null;
	private float angle = 0.0F;
	
	/**
	 * Creates a new Arrow figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Arrow(Whiteboard wb) {
		super(wb);
		// Called after super() returns, so the field initializers above have already run and
		// cannot overwrite what prepare() sets.
		this.prepare();
	}

	/**
	 * Prepares the Arrow to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing ellipse");
		this.color = this.parseColor(this.wb.getColor());
		this.width = Float.parseFloat(this.wb.getDotWidth());
		if(this.wb.getDash() != null && this.wb.getDash().equals("true"))
			this.dash = true;
		
		WhiteboardFigure wbf = this.wb.getFigure();
		// Angle from start to stop in degrees, in (-180, 180]. For example, start (0,0) and stop
		// (10,10) give 45, so the head points down-right because canvas y grows downward.
		this.startX = Float.parseFloat(wbf.getX1());
		this.stopX = Float.parseFloat(wbf.getX2());
		this.startY = Float.parseFloat(wbf.getY1());
		this.stopY = Float.parseFloat(wbf.getY2());
		
		// Calculate the angle we need to rotate the arrow head
		this.angle = (float)Math.toDegrees(Math.atan2(this.stopY - this.startY, this.stopX - this.startX));
		Logger.getInstance().println("Figure", "Arrow angle is " + this.angle);
		
		// The arrow we prepare here is always horizontal, at the end, rotation will be done dynamically
		this.path = new Path();
		// The head is a triangle pointing along +x. Its tip is 10 units past the line end and its
		// base is 20 units tall at the end point.
		this.path.moveTo(this.stopX + 10.0F, this.stopY);
		this.path.lineTo(this.stopX, this.stopY - 10.0F);
		this.path.lineTo(this.stopX, this.stopY + 10.0F);
		this.path.close();
	}

	/**
	 * Draws the Arrow in the canvas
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
			paint.setPathEffect(new DashPathEffect(new float[] { this.getDotFull(), this.getDotEmpty() }, 1));			
		}
		canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, paint);
		// Now also draw the head
		paint.setStyle(Paint.Style.FILL);
		canvas.save();
		// Rotating around the end point turns the horizontal head to the line's direction.
		// save/restore keeps the rotation from affecting later drawing.
		canvas.rotate(this.angle, this.stopX, this.stopY);
		canvas.drawPath(this.path, paint);
		canvas.restore();
		// Done
		if(this.dash)
			paint.setPathEffect(null);
	}
}
