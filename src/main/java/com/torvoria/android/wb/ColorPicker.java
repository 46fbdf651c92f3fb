package com.torvoria.android.wb;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog offering a palette of colours; the one touched is handed to the listener.
 *
 */
public class ColorPicker extends Dialog {

	/**
	 * Told about the colour picked.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/** The colours offered, four a row */
	private static final int[] COLORS = {
		Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
		Color.RED, Color.rgb(0xFF, 0x80, 0x00), Color.YELLOW, Color.GREEN,
		Color.CYAN, Color.BLUE, Color.rgb(0x80, 0x00, 0xFF), Color.MAGENTA
	};

	private OnColorChangedListener listener = null;
	private int initialColor = Color.BLACK;

	/**
	 * Builds a ColorPicker.
	 * @param context		The Context the dialog is shown in
	 * @param listener		Told about the colour picked
	 * @param initialColor	The colour in use, shown framed
	 */
	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int size = (int)(48 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for(int i = 0; i < COLORS.length; i++) {
			if(i % 4 == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			final int color = COLORS[i];
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// The colour in use gets a wider margin, so that it stands out
			int margin = (color == initialColor) ? size / 6 : 2;
			params.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(params);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			row.addView(swatch);
		}
		setContentView(grid);
	}

}
