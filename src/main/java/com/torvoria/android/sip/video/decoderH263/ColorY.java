package com.torvoria.android.sip.video.decoderH263;

/**
 * Holds three int values and has no behavior of its own.
 */
class ColorY {
    public int p1;

    public int p2;

    public int p3;
}
