/*
 * Shows H.263 video in an Android view: connectEncoder starts a decoder that hands each frame to
 * repaint, and onDraw paints the latest frame, or the logo while none is set. The frame reference
 * is written and read under the view's own lock, and redraws are requested with postInvalidate,
 * which Android accepts from any thread.
 */
package com.torvoria.android.sip.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.torvoria.android.R;
import com.torvoria.android.helper.Logger;
import com.torvoria.android.sip.video.decoderH263.H263DecoderListener;
import com.torvoria.android.sip.video.decoderH263.H263VideoDecoder;

import java.io.InputStream;

public class VideoView extends View implements H263DecoderListener {

    private H263VideoDecoder decoder = null;
    private boolean connected = false;

    private int[] image = null;
    private Bitmap logo = null;

    public void opPlayPause() {
        if (decoder != null) decoder.opPlayPause();
    }

    public VideoView(Context context) {
        super(context);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        // inScaled false keeps the logo at its own pixel size rather than scaling it to the screen
        // density.
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_qcif, opt);
        postInvalidate();
    }

    public void connectEncoder(InputStream Fin) {
        // Only the first call with a non-null stream starts a decoder; while one exists, later
        // calls do nothing, so closeDecoder must run before another stream is connected.
        if (decoder == null) {
            if (Fin == null) return;
            decoder = new H263VideoDecoder();
            Logger.getInstance().println("Video", decoder.getFrameWidth() + "x" + decoder.getFrameHeight());
            decoder.connect(Fin, this, -1);
            connected = true;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void closeDecoder() {
        if (decoder != null) {
            if (decoder.isPlaying()) decoder.opPlayPause();
            decoder.close();
            decoder = null;
            image = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            // A frame is drawn as 176 by 144 pixels with a row stride of 176, so the array needs
            // at least 25344 ints.
            if (image == null)
                canvas.drawBitmap(logo, 0, 0, null);
            else if (decoder != null)
                canvas.drawBitmap(image, 0, 176, 0, 0, 176, 144, false, null);
        }
    }

    @Override
    public void notifyClose() {
    }

    @Override
    public void notifyError(String aDescription) {
    }

    @Override
    public void notifyWarning(String aDescription) {
    }

    @Override
    public void repaint(int[] tab, int nWidth, int nHeight) {
        synchronized (this) {
            image = tab;
        }
        postInvalidate();
    }

    public void drawLogo() {
        synchronized (this) {
            image = null;
        }
        postInvalidate();
    }
}
