package com.torvoria.android.wb.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.Figure;
import com.torvoria.android.xmpp.iq.Whiteboard;
import com.torvoria.android.xmpp.iq.WhiteboardFigure;

/**
 * Text figure.
 */
public class Text extends Figure {
	String text = null;
	float x = 0.0F;
	float y = 0.0F;
	
	/**
	 * Creates a new Text figure from the parsed Whiteboard list
	 * @param wb The parsed Whiteboard
	 */
	public Text(Whiteboard wb) {
		super(wb);
		this.prepare();
	}
	
	/**
	 * Prepares the Text for drawing
	 */
	@Override
	public void prepare() {
		Logger.getInstance().println("Figure", "Preparing text");
		this.color = this.parseColor(this.wb.getColor());
		WhiteboardFigure wbf = this.wb.getFigure();
		// The text is drawn as received, with no trimming or wrapping.
		this.text = wbf.getText();
		// Get the point where to draw
		this.x = Float.parseFloat(wbf.getX());
		this.y = Float.parseFloat(wbf.getY());
	}
	
	/**
	 * Draws the Text in the canvas
	 * @param canvas The canvas where to draw the figure
	 * @param paint The Paint object to use
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		
		paint.setColor(this.color);
		// Fixed 12-unit sans-serif text. The typeface and size stay set on the Paint after
		// drawing.
		paint.setStrokeWidth(1F);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(12);
		// y is the text baseline, not its top edge.
		canvas.drawText(this.text, this.x, this.y, paint);
	}
}
