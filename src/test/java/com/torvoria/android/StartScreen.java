/*
 * Builds the launcher activity with the main/launcher intent and draws its whole window into a
 * bitmap using native graphics. The bitmap is written out as a PNG. The text of every visible
 * TextView is then printed, first from the screen and then from a dialog showing over it.
 */
package com.torvoria.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the app as its launcher icon does, saves its first screen as a PNG and prints the texts
 * shown: mvn test -Dtest=StartScreen [-Dscreen=start.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// A relative name lands in the working directory of the run.
		String png = System.getProperty("screen", "start.png");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		TorvoriaAndroid a = Robolectric.buildActivity(TorvoriaAndroid.class, launch).setup().get();
		View root = a.getWindow().getDecorView();
		// Sized from the decor view, which setup has already laid out.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(root);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			print(d.getWindow().getDecorView());
	}

	/**
	 * Walks depth-first in child order. A hidden view hides its whole subtree, and buttons print
	 * their labels since they are TextViews.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
