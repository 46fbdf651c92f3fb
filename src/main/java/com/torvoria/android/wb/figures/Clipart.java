package com.torvoria.android.wb.figures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import net.iharder.Base64;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

import java.io.IOException;

/**
 * Clipart figure.
 */
public class Clipart extends Figure {
	Bitmap bg = null;
	float x = 0.0F, y = 0.0F;
	
	/**
	 * Creates a new Clipart figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Clipart(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Clipart figure to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing clipart");
		// The point is parsed even when the image fails to decode. A non-numeric X or Y throws
		// NumberFormatException out of the constructor.
		WhiteboardFigure wbf = this.wb.getFigure();
		try {
			byte [] imageAsBytes = Base64.decode(wbf.getImage());
			// Null for undecodable bytes, in which case draw skips the figure.
			this.bg = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(this.bg == null)
			Logger.getInstance().println("Figure", "Clipart image could not be decoded!");
		// Get the point
		this.x = Float.parseFloat(wbf.getX());
		this.y = Float.parseFloat(wbf.getY());
	}
	
	/**
	 * Draws the Clipart figure in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		// Nothing to draw if the image could not be decoded
		if(this.bg == null)
			return;
		// x and y are the bitmap's top-left corner, and the bitmap is not scaled.
		canvas.drawBitmap(this.bg, this.x, this.y, paint);
	}
}
