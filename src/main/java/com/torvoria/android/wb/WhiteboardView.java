package com.torvoria.android.wb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.torvoria.android.helper.Logger;
import com.torvoria.android.wb.figures.Laser;
import com.torvoria.android.xmpp.iq.Whiteboard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is a View where the figures of a whiteboard are rendered
 *
 */
public class WhiteboardView extends View {

	/** The whiteboard ID */
	private int wbId = 0;
	/** The tool used to paint */
	private Paint paint = null;
	/** The figures to render */
	private HashMap<String,Figure> figuresMap = new HashMap<String,Figure>();
	/**
	 * Drawing order: figures added later are painted over earlier ones. This list also guards
	 * figuresMap, so both are changed only inside synchronized(figures).
	 */
	private Vector<Figure> figures = new Vector<Figure>();
	/** The laser pointer used */
	private Laser laser = null;
	
	/**
	 * Builds a WhiteboardView instance.
	 * @param context		A Context object, needed by the parent View
	 * @param wbId			The whiteboard ID this view belongs to
	 */
	public WhiteboardView(Context context, int wbId) {
		super(context);
		this.wbId = wbId;
		Logger.getInstance().println("WB-View-" + wbId, "WhiteboardView instance created (WB-" + wbId + ")");
		// postInvalidate works from any thread, unlike invalidate.
		postInvalidate();
	}
	
	/**
	 * Render method 
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Logger.getInstance().println("WBview-" + wbId , "onDraw: " + canvas);
		
		if(paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}
		
		// The Paint is reused across frames and figures may change its color, so white is set
		// again before the canvas is cleared.
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);
		
		synchronized(figures) {
			if(!figures.isEmpty()) {
				Logger.getInstance().println("WBview-" + wbId , "Drawing " + figures.size() + " figures");
				Iterator<Figure> iter =	figures.iterator();
				while(iter.hasNext()) {
					Figure figure = iter.next();
					figure.draw(canvas, paint);
				}
			}

			// The laser is drawn last so that it stays above all figures.
			if(laser != null) {
				Logger.getInstance().println("WBview-" + wbId , "Drawing laser instance");
				laser.draw(canvas, paint);
			}
		}
	}
	
	/** Clear the whiteboard */
	public void clearWhiteboard() {
		synchronized(figures) {
			figuresMap.clear();
			figures.clear();
		}
		postInvalidate();
		Logger.getInstance().println("WBview-" + wbId , "Whiteboard cleared");
	}
	
	/**
     * This method handles a background picture
     * @param wbo		The Whiteboard object containing the picture to draw
     */
    public void backgroundPicture(Whiteboard wbo) {
		synchronized(figures) {
			// Get rid of all previous figures
	    	figuresMap.clear();
			// Clearing first puts the background at index 0, so it is drawn beneath every later
			// figure.
			figures.clear();
			Figure newFigure = Figure.parse(wbo);
			if(newFigure != null) {
				figures.add(newFigure);
				figuresMap.put(wbo.getWbPacketID(), newFigure);
				Logger.getInstance().println("WBview-" + wbId , "Added a new background image");
			} else {
				Logger.getInstance().println("WBview-" + wbId , "Couldn't parse background image!");
			}
		}
		
		postInvalidate();
    }
	
    /**
     * This method adds a new whiteboard object to the View instance
     * @param wbo		The Whiteboard object to add
     */
    public void addObject(Whiteboard wbo) {
    	synchronized(figures) {
    		Figure newFigure = Figure.parse(wbo);
    		if(newFigure != null) {
    			// Only one laser is kept: a new one replaces the old, and an ended one removes it.
    			// It goes into neither the list nor the map, so it cannot be moved or undone.
    			if(newFigure instanceof Laser) {
    				laser = (Laser)newFigure;
    				if(laser.isEnded()) {
    					laser = null;
    				}
    			} else {
    				figures.add(newFigure);
    				figuresMap.put(wbo.getWbPacketID(), newFigure);
    				Logger.getInstance().println("WBview-" + wbId , "Added a new object: " + newFigure.toString());
    			}
    		} else {
    			Logger.getInstance().println("WBview-" + wbId , "Couldn't parse object!");
    		}
    	}
		postInvalidate();
    }
    
    
    /**
     * This method takes a Figure instance and redraws it to represent
     * the new state specified in wbo
     * @param wbo		The Whiteboard object containing the state of the figure to redraw
     */
    public void moveObject(Whiteboard wbo) {
    	synchronized(figures) {
    		Figure oldFigure = figuresMap.get(wbo.getWbPacketID());
    		if(oldFigure != null) {
    			oldFigure.move(wbo);
    			Logger.getInstance().println("WBview-" + wbId , "Moved an object: " + oldFigure.toString());
    		}
    	}
		postInvalidate();
    }
    
    /**
     * This method removes from the View a Figure instance
     * @param packetId		The packet id of the figure to remove
     */
    public void undoObject(String packetId) {
    	synchronized(figures) {
			if(figuresMap.containsKey(packetId)) {
				Figure oldFigure = figuresMap.remove(packetId);
				Whiteboard wb = oldFigure.getWhiteboardObject();
				int index = 0;
				for(Iterator<Figure> i = figures.iterator(); i.hasNext();) {
					Figure f = i.next();
					// If two figures share a packet id, the map held the later one, but this
					// removes the first match in the list.
					if(f.getId().equals(packetId))
						break;
					index++;
				}
				figures.remove(index);
				Logger.getInstance().println("WBview-" + wbId , "Undid object with index " +
						index + ": packetId " + packetId + " (" + wb.getFigure().getObject() + ")");
			}
		}
		postInvalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Always 640x480, whatever size the parent allows.
    	super.onMeasure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
    }
}
