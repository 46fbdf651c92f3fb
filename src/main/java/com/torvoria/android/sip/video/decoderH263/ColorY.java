package com.torvoria.android.sip.video.decoderH263;

/**
 * One arithmetic-coded transform coefficient: sign (1 for negative), run and level.
 */
class ColorY {
    public int sign;

    public int run;

    public int level;
}
