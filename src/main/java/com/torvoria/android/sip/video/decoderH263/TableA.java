package com.torvoria.android.sip.video.decoderH263;

/**
 * Cumulative frequency models of the syntax-based arithmetic coding of ITU-T H.263 (Annex E): [0]
 * is the total and the counts fall to 0, one step per symbol, whose value TableC maps. The
 * Recommendation's models for LEVEL, RUN, TCOEF and INTRADC were not at hand, so those marked as
 * stand-ins give every symbol the same count and will not decode an encoder's stream.
 */
class TableA {

    /** LEVEL of intra blocks (stand-in). */
    static final int[] LEVEL_INTRA = equiprobable(254);

    /** LEVEL (stand-in). */
    static final int[] LEVEL = equiprobable(254);

    /** RUN of intra blocks (stand-in). */
    static final int[] RUN_INTRA = equiprobable(64);

    /** RUN (stand-in). */
    static final int[] RUN = equiprobable(64);

    /** LAST of intra blocks. */
    static final int[] LAST_INTRA = {16383, 2820, 0};

    /** LAST. */
    static final int[] LAST = {16383, 9469, 0};

    /** SIGN. */
    static final int[] SIGN = {16383, 8191, 0};

    /** TCOEF of intra blocks from the fourth coefficient on (stand-in). */
    static final int[] TCOEF_INTRA_4 = equiprobable(103);

    /** TCOEF of intra blocks, third coefficient (stand-in). */
    static final int[] TCOEF_INTRA_3 = equiprobable(103);

    /** TCOEF of intra blocks, second coefficient (stand-in). */
    static final int[] TCOEF_INTRA_2 = equiprobable(103);

    /** TCOEF of intra blocks, first coefficient (stand-in). */
    static final int[] TCOEF_INTRA_1 = equiprobable(103);

    /** TCOEF from the fourth coefficient on (stand-in). */
    static final int[] TCOEF_4 = equiprobable(103);

    /** TCOEF, third coefficient (stand-in). */
    static final int[] TCOEF_3 = equiprobable(103);

    /** TCOEF, second coefficient (stand-in). */
    static final int[] TCOEF_2 = equiprobable(103);

    /** TCOEF, first coefficient (stand-in). */
    static final int[] TCOEF_1 = equiprobable(103);

    /** INTRADC (stand-in). */
    static final int[] INTRADC = equiprobable(254);

    /** MVD. */
    static final int[] MVD = {
            16383, 16380, 16369, 16365, 16361, 16357, 16350, 16343, 16339, 16333, 16326, 16318,
            16311, 16306, 16298, 16291, 16283, 16272, 16261, 16249, 16235, 16222, 16207, 16175,
            16141, 16094, 16044, 15936, 15764, 15463, 14956, 13924, 11491, 4621, 3264, 2381,
            1835, 1539, 1254, 1055, 919, 812, 719, 638, 560, 502, 454, 415,
            375, 337, 305, 278, 256, 240, 217, 191, 171, 151, 127, 100,
            71, 45, 24, 8, 0
    };

    /** DQUANT. */
    static final int[] DQUANT = {16383, 12287, 8192, 4095, 0};

    /** CBPY of intra macroblocks. */
    static final int[] CBPY_INTRA = {
            16383, 13619, 13211, 12933, 12562, 12395, 11913, 11783, 11004, 10782, 10689, 9928,
            9353, 8945, 8407, 7795, 0
    };

    /** CBPY. */
    static final int[] CBPY = {
            16383, 14481, 13869, 13196, 12568, 11931, 11185, 10814, 9796, 9150, 8781, 7933,
            6860, 6116, 4873, 3538, 0
    };

    /** UVCBPB. */
    static final int[] UVCBPB = {16383, 491, 0};

    /** YCBPB. */
    static final int[] YCBPB = {16383, 6062, 0};

    /** MODB. */
    static final int[] MODB = {16383, 6062, 2130, 0};

    /** MCBPC of I pictures. */
    static final int[] MCBPC_I = {16383, 7410, 6549, 5188, 442, 182, 181, 141, 1, 0};

    /** MCBPC of P pictures. */
    static final int[] MCBPC_P = {
            16383, 4105, 3088, 2367, 1988, 1621, 1612, 1609, 1608, 496, 353, 195,
            77, 22, 17, 12, 5, 4, 3, 2, 1, 0
    };

    /** COD. */
    static final int[] COD = {16383, 6849, 0};

    /** A model in which each of n symbols has the same count. */
    private static int[] equiprobable(int n) {
        int[] cumFreq = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            cumFreq[i] = 16383 * (n - i) / n;
        }
        return cumFreq;
    }
}
