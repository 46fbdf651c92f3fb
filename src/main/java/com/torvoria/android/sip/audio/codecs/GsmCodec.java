package com.torvoria.android.sip.audio.codecs;

/**
 * Declares no members, so it has no encoding or decoding behavior.
 */
public class GsmCodec {
}
