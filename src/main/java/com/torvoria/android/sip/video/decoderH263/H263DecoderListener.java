/*
 * Receives a decoder's frames through repaint, along with its close, warning and error notices.
 */
package com.torvoria.android.sip.video.decoderH263;

public interface H263DecoderListener {
    void notifyClose();

    void notifyWarning(String aDescription);

    void notifyError(String aDescription);

    void repaint(int[] image, int nWidth, int nHeight);

}
