package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

import java.util.ArrayList;

/**
 * Pencil figure.
 */
public class Pencil extends Figure {
	Path path = null;

	/**
	 * Creates a new Pencil figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Pencil(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Pencil to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing pencil");
		this.color = this.parseColor(this.wb.getColor());
		this.width = Float.parseFloat(this.wb.getDotWidth());
		WhiteboardFigure wbf = this.wb.getFigure();
		this.path = new Path();
		ArrayList<String> X = wbf.getVector_X();
		ArrayList<String> Y = wbf.getVector_Y();
		// The count comes from X only. Y must have at least as many entries or get throws
		// IndexOutOfBoundsException, and empty lists yield an empty path that draws nothing.
		int len = X.size();
		for(int i=0; i<len; i++) {
			float x = Float.parseFloat(X.get(i));
			float y = Float.parseFloat(Y.get(i));
			// The first point starts the path and each later point adds a straight segment, giving
			// an open polyline.
			if(i == 0)
				this.path.moveTo(x, y);
			else
				this.path.lineTo(x, y);
		}
	}
	
	/**
	 * Draws the Pencil in the canvas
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
		// Stroked only, so the path is never filled or closed.
		canvas.drawPath(this.path, paint);
	}
}
