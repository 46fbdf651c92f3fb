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
 * Background figure.
 */
public class Background extends Figure {
	Bitmap bg = null;
	
	/**
	 * Creates a new Background figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Background(Whiteboard wb) {
		super(wb);
		// Runs after the field initializers, so the bitmap set here is not reset to null.
		this.prepare();
	}
	
	/**
	 * Prepares the Background to be drawn
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing background");
		WhiteboardFigure wbf = this.wb.getFigure();
		try {
			byte [] imageAsBytes = Base64.decode(wbf.getImage());
			// decodeByteArray returns null for bytes that are not a supported image. The
			// IOException path also leaves bg null, and draw then skips this figure.
			this.bg = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(this.bg == null)
			Logger.getInstance().println("Figure", "Background image could not be decoded!");
	}
	
	/**
	 * Draws the Background in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		// Nothing to draw if the image could not be decoded
		if(this.bg == null)
			return;
		// Drawn at the canvas origin at its own pixel size, with no scaling.
		canvas.drawBitmap(this.bg, 0, 0, paint);
	}
}
