package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

import java.util.ArrayList;

/**
 * Rubber figure.
 */
public class Rubber extends Figure {
	Path path = null;
	
	/**
	 * Creates a new Rubber figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Rubber(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Rubber to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing rubber");
		// Strokes in white with the given width, whatever color the figure carries.
		this.color = Color.WHITE;
		this.width = Float.parseFloat(this.wb.getDotWidth());
		WhiteboardFigure wbf = this.wb.getFigure();
		this.path = new Path();
		ArrayList<String> X = wbf.getVector_X();
		ArrayList<String> Y = wbf.getVector_Y();
		// The count comes from X only. Y needs at least as many entries or get throws, and empty
		// lists leave an empty path.
		int len = X.size();
		for(int i=0; i<len; i++) {
			float x = Float.parseFloat(X.get(i));
			float y = Float.parseFloat(Y.get(i));
			// The first point starts the path and later points add straight segments.
			if(i == 0)
				this.path.moveTo(x, y);
			else
				this.path.lineTo(x, y);
		}
	}
	
	/**
	 * Draws the Rubber in the canvas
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
		canvas.drawPath(this.path, paint);
	}
}
