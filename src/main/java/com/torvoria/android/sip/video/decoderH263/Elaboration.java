/*
 * Builds predicted picture samples from a reference plane of bytes. predictBlock splits a
 * half-sample motion vector into a whole-sample offset plus two half-step flags and hands the
 * block to one of eight copy or averaging kernels, which write bytes row by row using separate
 * source and destination strides. The weighted kernels do the same four kinds of prediction for a
 * window of an 8x8 block, but multiply each predicted sample by the overlapWeights entry for its
 * position and either store or add the product into an int buffer. Because the five planes sum to
 * 8 at every position, one call per plane over the same window leaves eight times the sample
 * wherever all five predictions agree. padPlane makes a copy of a packed plane surrounded by
 * replicated edge samples, and doubleSize upsamples a packed plane two times in each direction.
 * The only shared state is the static weight table, which the shown code only reads.
 */
package com.torvoria.android.sip.video.decoderH263;

/**
 * Holds only static methods and one static table, so nothing here keeps per-instance or
 * per-picture state between calls.
 */
class Elaboration {

    /**
     * Five 8x8 weight planes, indexed [weightPlane][row][column], so weightPlane must be 0..4 and both
     * window coordinates 0..7. Plane 0 peaks in the middle, planes 1 and 2 weight the top and
     * bottom rows, and planes 3 and 4 weight the right and left columns. At every position the
     * five weights add up to 8: at the top-left corner 4 + 2 + 0 + 0 + 2 = 8, and at row 3, column
     * 5, 6 + 1 + 0 + 1 + 0 = 8.
     */
    private static int[][][] overlapWeights = {{
            /*0*/{4, 5, 5, 5, 5, 5, 5, 4},
            /*1*/{5, 5, 5, 5, 5, 5, 5, 5},
            /*2*/{5, 5, 6, 6, 6, 6, 5, 5},
            /*3*/{5, 5, 6, 6, 6, 6, 5, 5},
            /*4*/{5, 5, 6, 6, 6, 6, 5, 5},
            /*5*/{5, 5, 6, 6, 6, 6, 5, 5},
            /*6*/{5, 5, 5, 5, 5, 5, 5, 5},
            /*7*/{4, 5, 5, 5, 5, 5, 5, 4}
    }, {
            /*0*/{2, 2, 2, 2, 2, 2, 2, 2},
            /*1*/{1, 1, 2, 2, 2, 2, 1, 1},
            /*2*/{1, 1, 1, 1, 1, 1, 1, 1},
            /*3*/{1, 1, 1, 1, 1, 1, 1, 1},
            /*4*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*5*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*6*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*7*/{0, 0, 0, 0, 0, 0, 0, 0}
    }, {
            /*0*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*1*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*2*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*3*/{0, 0, 0, 0, 0, 0, 0, 0},
            /*4*/{1, 1, 1, 1, 1, 1, 1, 1},
            /*5*/{1, 1, 1, 1, 1, 1, 1, 1},
            /*6*/{1, 1, 2, 2, 2, 2, 1, 1},
            /*7*/{2, 2, 2, 2, 2, 2, 2, 2}
    }, {
            /*0*/{0, 0, 0, 0, 1, 1, 1, 2},
            /*1*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*2*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*3*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*4*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*5*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*6*/{0, 0, 0, 0, 1, 1, 2, 2},
            /*7*/{0, 0, 0, 0, 1, 1, 1, 2}
    }, {
            /*0*/{2, 1, 1, 1, 0, 0, 0, 0},
            /*1*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*2*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*3*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*4*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*5*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*6*/{2, 2, 1, 1, 0, 0, 0, 0},
            /*7*/{2, 1, 1, 1, 0, 0, 0, 0}}};

    /**
     * Predicts a block from riff into rout. vectorX and vectorY count half samples: the arithmetic
     * shift gives the whole-sample part, rounded toward negative infinity, and the low bit marks a
     * half step. For -3 this gives -3 >> 1 = -2 and -3 & 1 = 1, so the offset is -2 plus one half.
     */
    public static void predictBlock(byte riff[], byte[] rout, int sizeXY, int sizeRiff, int blockWidth, int blockHeight, int originX, int originY, int vectorX, int vectorY, int edge, int shiftRiff) {
        int halfVectorX = vectorX >> 1;
        int correctBitX = vectorX & 1;
        int halfVectorY = vectorY >> 1;
        int correctBitY = vectorY & 1;
        // Start index in riff, whose rows are sizeRiff apart and which is offset by shiftRiff.
        // Example: originX 16, originY 8, vectorX 5, vectorY -3 and sizeRiff 208 give halfVectorX
        // 2 and halfVectorY -2, so ri = 6 * 208 + shiftRiff + 18 = 1266 + shiftRiff. Both
        // half-step bits are 1, so the four-sample branch is taken.
        int ri = (originY + halfVectorY) * sizeRiff + shiftRiff + originX + halfVectorX;
        // The destination has no shift term and uses sizeXY as its row stride, so it is addressed
        // as a packed plane starting at index 0.
        int ro = sizeXY * originY + originX;
        // Four cases by half-step flags: plain copy, vertical average, horizontal average, or
        // four-sample average. blockWidth == 8 picks the 8-wide variants and any other value the
        // 16-wide ones; blockHeight is passed on as the row count.
        if (correctBitX == 0 && correctBitY == 0) {
            if (blockWidth != 8) {
                copy16(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            } else {
                copy8(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            }
        } else if (correctBitX == 0 && correctBitY != 0) {
            if (blockWidth != 8) {
                verticalAverage16(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            } else {
                verticalAverage8(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            }
        } else if (correctBitX != 0 && correctBitY == 0) {
            if (blockWidth != 8) {
                horizontalAverage16(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            } else {
                horizontalAverage8(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            }
        } else {
            if (blockWidth != 8) {
                fourAverage16(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            } else {
                fourAverage8(riff, rout, sizeXY, sizeRiff, blockHeight, ri, ro);
            }
        }
    }

    /**
     * Vertical half-step over a window of an 8x8 block. Each sample is the rounded mean of itself
     * and the sample one row below, scaled by the table weight for its position, so riff must hold
     * one row past the last row. paintNewMB == 0 overwrites rout; any other value adds to what is
     * there. Columns are addressed by k itself and rows only through i and jump, so the caller
     * must already point i and jump at row cornerTop. riff rows are sizeRiff apart and rout rows
     * sizeXY apart.
     */
    public static void weightedVerticalAverage(byte[] riff, int[] rout, int sizeXY, int sizeRiff, int paintNewMB, int weightPlane, int cornerLeft, int rightOppCornerTop, int cornerTop, int rightOppCornerBottom, int i, int jump) {
        int y = i;
        // Index of the same column one row lower. It advances in step with y, so it always points
        // at the row just below the row being read.
        int yJump = i + sizeRiff;
        if (paintNewMB == 0) {
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    // j and k index the weight table directly, so they must stay within 0..7.
                    // Example: samples 100 and 101 give (100 + 101 + 1) >>> 1 = 101. With plane 0
                    // at row 3, column 5, where the weight is 6, this stores 606. One product is
                    // at most 255 * 6 = 1530, and the sum over all five planes is at most 255 * 8
                    // = 2040, so int never overflows.
                    int coef = (((riff[y + k] & 255) + (riff[yJump + k] & 255) + 1) >>> 1) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] = coef;
                }
                // Only the row bases move. k is added afresh on each row, so the same column range
                // is used on every row.
                y += sizeRiff;
                yJump += sizeRiff;
                jump += sizeXY;
            }
        } else {// rout += not =
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    int coef = (((riff[y + k] & 255) + (riff[yJump + k] & 255) + 1) >>> 1) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] += coef;
                }
                y += sizeRiff;
                yJump += sizeRiff;
                jump += sizeXY;
            }
        }
    }/***weightedVerticalAverage***/

    /**
     * Same as weightedVerticalAverage, but with a half step in both directions: the mean of four neighbours
     * rounded with + 2, e.g. 10, 11, 12, 13 gives (46 + 2) >> 2 = 12. Reads one column past
     * rightOppCornerTop and one row past the last row.
     */
    public static void weightedFourAverage(byte[] riff, int[] rout, int sizeXY, int sizeRiff, int paintNewMB, int weightPlane, int cornerLeft, int rightOppCornerTop, int cornerTop, int rightOppCornerBottom, int i, int jump) {
        int y = i;
        // As in the vertical form, the lower row also feeds the four-sample mean, so the caller
        // must make one row past rightOppCornerBottom readable.
        int yJump = i + sizeRiff;
        if (paintNewMB == 0) {
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    // The largest sum is 4 * 255 + 2 = 1022, and 1022 >>> 2 gives 255, so the mean
                    // stays within 0..255 before it is weighted.
                    int coef = (((riff[y + k] & 255) + (riff[yJump + k] & 255) + (riff[y + k + 1] & 255) + (riff[yJump + k + 1] & 255) + 2) >>> 2) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] = coef;
                }
                y += sizeRiff;
                yJump += sizeRiff;
                jump += sizeXY;
            }
        } else {// rout += not =
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    // Same arithmetic as the overwrite branch, added to rout. Each position
                    // therefore gets exactly one weighted term per call.
                    int coef = (((riff[y + k] & 255) + (riff[yJump + k] & 255) + (riff[y + k + 1] & 255) + (riff[yJump + k + 1] & 255) + 2) >>> 2) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] += coef;
                }
                y += sizeRiff;
                yJump += sizeRiff;
                jump += sizeXY;
            }
        }
    }/***weightedFourAverage***/

    /**
     * Horizontal half-step variant of weightedVerticalAverage; reads riff one column past rightOppCornerTop.
     */
    public static void weightedHorizontalAverage(byte[] riff, int[] rout, int sizeXY, int sizeRiff, int paintNewMB, int weightPlane, int cornerLeft, int rightOppCornerTop, int cornerTop, int rightOppCornerBottom, int i, int jump) {
        int y = i;
        // Only one row pointer is needed, because the second sample comes from the next column of
        // the same row.
        if (paintNewMB == 0) {
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    // Example: samples 3 and 4 give (3 + 4 + 1) >>> 1 = 4. The + 1 rounds a half
                    // up; without it the result would be 3.
                    int coef = (((riff[y + k] & 255) + (riff[y + k + 1] & 255) + 1) >>> 1) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] = coef;
                }
                y += sizeRiff;
                jump += sizeXY;
            }
        } else {//rout += not =
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    int coef = (((riff[y + k] & 255) + (riff[y + k + 1] & 255) + 1) >>> 1) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] += coef;
                }
                y += sizeRiff;
                jump += sizeXY;
            }
        }
    }/***weightedHorizontalAverage***/

    /**
     * Whole-sample variant of weightedVerticalAverage: the source sample times its table weight, with no
     * averaging.
     */
    public static void weightedCopy(byte[] riff, int[] rout, int sizeXY, int sizeRiff, int paintNewMB, int weightPlane, int cornerLeft, int rightOppCornerTop, int cornerTop, int rightOppCornerBottom, int i, int jump) {
        int y = i;
        if (paintNewMB == 0) {
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    // With no averaging the product is at most 255 times the weight, e.g. 1530 at
                    // a weight of 6.
                    int coef = (riff[y + k] & 255) * overlapWeights[weightPlane][j][k];
                    rout[jump + k] = coef;
                }
                y += sizeRiff;
                jump += sizeXY;
            }
        } else {//rout += not =
            for (int j = cornerTop; j < rightOppCornerBottom; j++) {
                for (int k = cornerLeft; k < rightOppCornerTop; k++) {
                    int coef = (riff[y + k] & 255) * overlapWeights[weightPlane][j][k];
                    // Adds this plane's term to terms that earlier calls left for the same window.
                    rout[jump + k] += coef;
                }
                y += sizeRiff;
                jump += sizeXY;
            }
        }
    }/***weightedCopy***/

    /**
     * Copies an 8-wide block unchanged for rightOppCornerBottom rows. Rows are theStride apart in
     * riff and sizeXY apart in rout, so a bordered source can feed a packed destination. Exactly 8
     * bytes per row are read, with no extra column or row.
     */
    public static void copy8(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        int y = i;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            rout[jump] = riff[y];
            rout[jump + 1] = riff[y + 1];
            rout[jump + 2] = riff[y + 2];
            rout[jump + 3] = riff[y + 3];
            rout[jump + 4] = riff[y + 4];
            rout[jump + 5] = riff[y + 5];
            rout[jump + 6] = riff[y + 6];
            rout[jump + 7] = riff[y + 7];
            // The source and destination row pointers advance by their own strides. Using one
            // stride for both would skew the block whenever the strides differ.
            y += theStride;
            jump += sizeXY;
        }
    }/***copy8***/

    /**
     * 16-wide form of copy8.
     */
    public static void copy16(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        // Each row copies bytes y..y+15 into jump..jump+15, one byte per position and no rounding.
        int y = i;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            rout[jump] = riff[y];
            rout[jump + 1] = riff[y + 1];
            rout[jump + 2] = riff[y + 2];
            rout[jump + 3] = riff[y + 3];
            rout[jump + 4] = riff[y + 4];
            rout[jump + 5] = riff[y + 5];
            rout[jump + 6] = riff[y + 6];
            rout[jump + 7] = riff[y + 7];
            rout[jump + 8] = riff[y + 8];
            rout[jump + 9] = riff[y + 9];
            rout[jump + 10] = riff[y + 10];
            rout[jump + 11] = riff[y + 11];
            rout[jump + 12] = riff[y + 12];
            rout[jump + 13] = riff[y + 13];
            rout[jump + 14] = riff[y + 14];
            rout[jump + 15] = riff[y + 15];
            y += theStride;
            jump += sizeXY;
        }
    }/***copy16***/

    /**
     * Each output byte is the rounded mean of a sample and the one below it, so
     * rightOppCornerBottom + 1 rows of riff are read. Example: 200 and 51 give (252) >>> 1 = 126.
     * The mean never passes 255, so the byte cast keeps its value, and values above 127 come out
     * as negative Java bytes.
     */
    public static void verticalAverage8(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        int ry = i;
        // Second row pointer, one source row lower. It moves by theStride together with ry.
        int ryJump = i + theStride;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            rout[jump] = (byte) ((((riff[ry] & 255) + (riff[ryJump] & 255) + 1) >>> 1) & 255);
            rout[jump + 1] = (byte) ((((riff[ry + 1] & 255) + (riff[ryJump + 1] & 255) + 1) >>> 1) & 255);
            rout[jump + 2] = (byte) ((((riff[ry + 2] & 255) + (riff[ryJump + 2] & 255) + 1) >>> 1) & 255);
            rout[jump + 3] = (byte) ((((riff[ry + 3] & 255) + (riff[ryJump + 3] & 255) + 1) >>> 1) & 255);
            rout[jump + 4] = (byte) ((((riff[ry + 4] & 255) + (riff[ryJump + 4] & 255) + 1) >>> 1) & 255);
            rout[jump + 5] = (byte) ((((riff[ry + 5] & 255) + (riff[ryJump + 5] & 255) + 1) >>> 1) & 255);
            rout[jump + 6] = (byte) ((((riff[ry + 6] & 255) + (riff[ryJump + 6] & 255) + 1) >>> 1) & 255);
            rout[jump + 7] = (byte) ((((riff[ry + 7] & 255) + (riff[ryJump + 7] & 255) + 1) >>> 1) & 255);
            ry += theStride;
            ryJump += theStride;
            jump += sizeXY;
        }
    }/***verticalAverage8***/

    /**
     * 16-wide form of verticalAverage8.
     */
    public static void verticalAverage16(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        // Same row pairing as the 8-wide form, repeated for 16 columns. riff needs one row past
        // the last row.
        int ry = i;
        int ryJump = i + theStride;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            // Offsets run 0..15 in both riff rows. No column beyond 15 is read in this direction.
            rout[jump] = (byte) (((((riff[ry + 0] & 255) + (riff[ryJump + 0] & 255) + 1) >>> 1)) & 255);
            rout[jump + 1] = (byte) (((((riff[ry + 1] & 255) + (riff[ryJump + 1] & 255) + 1) >>> 1)) & 255);
            rout[jump + 2] = (byte) (((((riff[ry + 2] & 255) + (riff[ryJump + 2] & 255) + 1) >>> 1)) & 255);
            rout[jump + 3] = (byte) (((((riff[ry + 3] & 255) + (riff[ryJump + 3] & 255) + 1) >>> 1)) & 255);
            rout[jump + 4] = (byte) (((((riff[ry + 4] & 255) + (riff[ryJump + 4] & 255) + 1) >>> 1)) & 255);
            rout[jump + 5] = (byte) (((((riff[ry + 5] & 255) + (riff[ryJump + 5] & 255) + 1) >>> 1)) & 255);
            rout[jump + 6] = (byte) (((((riff[ry + 6] & 255) + (riff[ryJump + 6] & 255) + 1) >>> 1)) & 255);
            rout[jump + 7] = (byte) (((((riff[ry + 7] & 255) + (riff[ryJump + 7] & 255) + 1) >>> 1)) & 255);
            rout[jump + 8] = (byte) (((((riff[ry + 8] & 255) + (riff[ryJump + 8] & 255) + 1) >>> 1)) & 255);
            rout[jump + 9] = (byte) (((((riff[ry + 9] & 255) + (riff[ryJump + 9] & 255) + 1) >>> 1)) & 255);
            rout[jump + 10] = (byte) (((((riff[ry + 10] & 255) + (riff[ryJump + 10] & 255) + 1) >>> 1)) & 255);
            rout[jump + 11] = (byte) (((((riff[ry + 11] & 255) + (riff[ryJump + 11] & 255) + 1) >>> 1)) & 255);
            rout[jump + 12] = (byte) (((((riff[ry + 12] & 255) + (riff[ryJump + 12] & 255) + 1) >>> 1)) & 255);
            rout[jump + 13] = (byte) (((((riff[ry + 13] & 255) + (riff[ryJump + 13] & 255) + 1) >>> 1)) & 255);
            rout[jump + 14] = (byte) (((((riff[ry + 14] & 255) + (riff[ryJump + 14] & 255) + 1) >>> 1)) & 255);
            rout[jump + 15] = (byte) (((((riff[ry + 15] & 255) + (riff[ryJump + 15] & 255) + 1) >>> 1)) & 255);
            ry += theStride;
            ryJump += theStride;
            jump += sizeXY;
        }
    }/***verticalAverage16***/

    public static void horizontalAverage8(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        // A and B take turns holding the left and right sample. After each output only one new
        // byte is loaded, so each source byte is read once per row.
        int ry = i;
        int A = 0;
        int B = 0;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            // Each row starts with a fresh pair, because the sliding pair does not carry over
            // between rows.
            A = riff[ry] & 255;
            B = riff[ry + 1] & 255;
            rout[jump] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 2] & 255;
            // B is now the left sample and the newly loaded A the right one, so the average still
            // pairs adjacent columns 1 and 2.
            rout[jump + 1] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 3] & 255;
            rout[jump + 2] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 4] & 255;
            rout[jump + 3] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 5] & 255;
            rout[jump + 4] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 6] & 255;
            rout[jump + 5] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 7] & 255;
            rout[jump + 6] = (byte) ((((A + B + 1) >>> 1)) & 255);
            // The ninth byte, at offset 8, is read so that output column 7 has a right neighbour.
            // riff therefore needs 9 readable bytes per row.
            A = riff[ry + 8] & 255;
            rout[jump + 7] = (byte) ((((B + A + 1) >>> 1)) & 255);
            ry += theStride;
            jump += sizeXY;
        }
    }/***horizontalAverage8***/

    /**
     * 16-wide form of horizontalAverage8; reads 17 bytes per row.
     */
    public static void horizontalAverage16(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        int ry = i;
        int A = 0;
        int B = 0;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            // Same alternating A/B scheme as horizontalAverage8, extended to 16 outputs.
            A = riff[ry] & 255;
            B = riff[ry + 1] & 255;
            rout[jump] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 2] & 255;
            rout[jump + 1] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 3] & 255;
            rout[jump + 2] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 4] & 255;
            rout[jump + 3] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 5] & 255;
            rout[jump + 4] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 6] & 255;
            rout[jump + 5] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 7] & 255;
            rout[jump + 6] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 8] & 255;
            rout[jump + 7] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 9] & 255;
            rout[jump + 8] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 10] & 255;
            rout[jump + 9] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 11] & 255;
            rout[jump + 10] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 12] & 255;
            rout[jump + 11] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 13] & 255;
            rout[jump + 12] = (byte) ((((A + B + 1) >>> 1)) & 255);
            A = riff[ry + 14] & 255;
            rout[jump + 13] = (byte) ((((B + A + 1) >>> 1)) & 255);
            B = riff[ry + 15] & 255;
            rout[jump + 14] = (byte) ((((A + B + 1) >>> 1)) & 255);
            // Offset 16 is read so that output 15 has a right neighbour.
            A = riff[ry + 16] & 255;
            rout[jump + 15] = (byte) ((((B + A + 1) >>> 1)) & 255);
            ry += theStride;
            jump += sizeXY;
        }
    }/***horizontalAverage16***/

    public static void fourAverage8(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        // ry and ryJump point at the current row and the row below. Each output averages a 2x2
        // square spanning both rows.
        int ry = i;
        int ryJump = i + theStride;
        // i1/i2 and i3/i4 hold the top and bottom samples of two adjacent columns. They swap roles
        // as left and right column after each output, so each new column is loaded only once.
        int i1 = 0, i2 = 0, i3 = 0, i4 = 0, i5 = 0;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            i1 = riff[ry] & 255;
            i2 = riff[ryJump] & 255;
            i3 = riff[ry + 1] & 255;
            i4 = riff[ryJump + 1] & 255;
            // Example: 10, 11, 12 and 13 sum to 46, and (46 + 2) >>> 2 = 12. The + 2 rounds to
            // nearest, with halves going up.
            i5 = i1 + i3 + i2 + i4;
            rout[jump] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 2] & 255;
            i2 = riff[ryJump + 2] & 255;
            // i3/i4 are now the left column and the freshly loaded i1/i2 the right one. The
            // addends are the same four samples in a different order.
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 1] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 3] & 255;
            i4 = riff[ryJump + 3] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 2] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 4] & 255;
            i2 = riff[ryJump + 4] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 3] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 5] & 255;
            i4 = riff[ryJump + 5] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 4] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 6] & 255;
            i2 = riff[ryJump + 6] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 5] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 7] & 255;
            i4 = riff[ryJump + 7] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 6] = (byte) ((((i5 + 2) >>> 2)) & 255);
            // The ninth column is loaded for output 7, so riff needs 9 columns on both rows.
            i1 = riff[ry + 8] & 255;
            i2 = riff[ryJump + 8] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 7] = (byte) ((((i5 + 2) >>> 2)) & 255);
            ry += theStride;
            ryJump += theStride;
            jump += sizeXY;
        }
    }/***fourAverage8***/

    /**
     * 16-wide form of fourAverage8; reads 17 columns per row.
     */
    public static void fourAverage16(byte[] riff, byte[] rout, int sizeXY, int theStride, int rightOppCornerBottom, int i, int jump) {
        int ry = i;
        int ryJump = i + theStride;
        int i1 = 0, i2 = 0, i3 = 0, i4 = 0, i5 = 0;
        for (int yMB = 0; yMB < rightOppCornerBottom; yMB++) {
            // Same two-row, alternating-column scheme as fourAverage8, over 16 outputs.
            i1 = riff[ry] & 255;
            i2 = riff[ryJump] & 255;
            i3 = riff[ry + 1] & 255;
            i4 = riff[ryJump + 1] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 2] & 255;
            i2 = riff[ryJump + 2] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 1] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 3] & 255;
            i4 = riff[ryJump + 3] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 2] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 4] & 255;
            i2 = riff[ryJump + 4] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 3] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 5] & 255;
            i4 = riff[ryJump + 5] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 4] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 6] & 255;
            i2 = riff[ryJump + 6] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 5] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 7] & 255;
            i4 = riff[ryJump + 7] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 6] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 8] & 255;
            i2 = riff[ryJump + 8] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 7] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 9] & 255;
            i4 = riff[ryJump + 9] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 8] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 10] & 255;
            i2 = riff[ryJump + 10] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 9] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 11] & 255;
            i4 = riff[ryJump + 11] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 10] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 12] & 255;
            i2 = riff[ryJump + 12] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 11] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 13] & 255;
            i4 = riff[ryJump + 13] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 12] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i1 = riff[ry + 14] & 255;
            i2 = riff[ryJump + 14] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 13] = (byte) ((((i5 + 2) >>> 2)) & 255);
            i3 = riff[ry + 15] & 255;
            i4 = riff[ryJump + 15] & 255;
            i5 = i1 + i3 + i2 + i4;
            rout[jump + 14] = (byte) ((((i5 + 2) >>> 2)) & 255);
            // Column 16 on both rows supplies the right-hand half of output 15.
            i1 = riff[ry + 16] & 255;
            i2 = riff[ryJump + 16] & 255;
            i5 = i3 + i1 + i4 + i2;
            rout[jump + 15] = (byte) ((((i5 + 2) >>> 2)) & 255);
            ry += theStride;
            ryJump += theStride;
            jump += sizeXY;
        }
    }/***fourAverage16***/

    /**
     * Builds a padded copy of a picture. The source riff is height rows of sizeXY bytes packed
     * from index 0. The copy in rout starts at start, with rows borders + sizeXY apart and
     * border replicated samples on every side, so rout needs border * (borders + sizeXY) +
     * border bytes before start. For sizeXY 176 and border 16 the padded row stride is 208.
     */
    public static void padPlane(byte[] riff, byte[] rout, int start, int sizeXY, int height, int border) {
        // borders is the total extra width per padded row, one border on each side. With border 16
        // and sizeXY 176 the padded stride is 208.
        int borders = border << 1;
        int itSource = 0;
        int itRin = 0;
        int n = 0;
        int i = 0;
        // copy the rows into the bordered area
        for (int m = 0; m < height; m++) {
            // n walks the packed source by sizeXY and i walks the padded copy by the padded
            // stride, so row m lands at start + m * (borders + sizeXY).
            itSource = n;
            itRin = i;
            for (int x = 0; x < sizeXY; x++) {
                rout[start + itRin + x] = riff[itSource + x];
            }
            n += sizeXY;
            i += borders + sizeXY;
        }
        // left and right borders
        int west = -1;
        n = 0;
        // west starts one before the first row, so k = 0 lands just left of column 0 and the
        // right-hand write lands at column sizeXY + k.
        for (int m = 0; m < height; m++) {
            for (int k = 0; k < border; k++) {
                // Every left-border cell of a row repeats that row's first sample. Example with
                // sizeXY 176 and border 16 on row 0: k = 0 writes start - 1 and k = 15 writes
                // start - 16.
                rout[start + west - k] = riff[n];
                // The right-border cells repeat the row's last sample. On row 0, k = 0 writes
                // start + 176, the first column past the picture, and k = 15 writes start + 191.
                rout[start + west + sizeXY + k + 1] = riff[n + sizeXY - 1];
            }
            // west moves one padded row down, so it stays one index left of each row's column 0.
            west += borders + sizeXY;
            n += sizeXY;
        }
        // top and bottom borders
        int north = 0;
        // south starts on the last row and north on row 0. Both move one padded row outward before
        // writing, so the first pass fills row -1 and row height.
        int south = 0 + (borders + sizeXY) * (height - 1);
        n = 0;
        // i is the start of the last packed source row. Its samples fill every bottom border row.
        i = n + sizeXY * (height - 1);
        int w = 0;
        for (int m = 0; m < border; m++) {
            // The pointers move before each write, so the picture rows themselves are never
            // overwritten. After border passes they reach rows -border and height + border - 1.
            north -= borders + sizeXY;
            south += borders + sizeXY;
            for (int k = 0; k < sizeXY; k++) {
                w = n + k;
                // Only columns 0..sizeXY-1 are filled here. The side parts of these rows belong to
                // the corner squares.
                rout[start + north + k] = riff[w];
                w = i + k;
                rout[start + south + k] = riff[w];
            }
        }
        // corners
        int northWest = -(borders + sizeXY) - 1;
        // northWest is row -1, column -1 and northEast is row -1, column sizeXY; the south pair
        // use the same columns on row height. Each border by border corner square
        // repeats the nearest corner sample.
        int northEast = northWest + sizeXY + 1;
        // Row height, column -1: one padded row below the last row and one index left of column 0.
        // With 176 by 144 and border 16 this is 208 * 144 - 1 = 29951.
        int southWest = (borders + sizeXY) * height - 1;
        int southEast = southWest + sizeXY + 1;
        n = 0;
        // The sources of the four corners are the top-left, top-right, bottom-left and
        // bottom-right samples of the packed picture.
        i = n + sizeXY - 1;
        int lastRow = sizeXY * (height - 1);
        int lastRowEnd = lastRow + sizeXY - 1;
        for (int m = 0; m < border; m++) {
            for (int k = 0; k < border; k++) {
                // Example: northWest starts at -209, which is row -1, column -1. k = 15 reaches
                // -224, which is column -16 of the same row.
                rout[start + northWest - k] = riff[n];
                rout[start + northEast + k] = riff[i];
                rout[start + southWest - k] = riff[lastRow];
                rout[start + southEast + k] = riff[lastRowEnd];
            }
            // The north pair move up and the south pair down one padded row per pass, which fills
            // border rows of each corner square.
            northWest -= borders + sizeXY;
            northEast -= borders + sizeXY;
            southWest += borders + sizeXY;
            southEast += borders + sizeXY;
        }
    }/***padPlane***/

    /**
     * Doubles a packed sizeXY by height picture in both directions into rout, whose rows are
     * outStride = 2 * sizeXY apart. rout needs 4 * sizeXY * height bytes, which is 101376 for
     * 176 by 144. Each source sample becomes a 2x2 group: itself, the mean with its right
     * neighbour, the mean with the sample below, and the mean of all four.
     */
    public static void doubleSize(byte[] riff, byte[] rout, int sizeXY, int height) {
        // ri walks the packed source row by row and ro walks the output two rows at a time.
        int ri = 0;
        int ro = 0;
        int outStride = sizeXY << 1;
        // Every row but the last has a row below it, so it can use the vertical and four-sample
        // means. The last row is handled after this loop.
        for (int y = 0; y < height - 1; y++) {
            int x = 0, X = 0;
            // Stops one column short, because the last column has no right neighbour.
            while (x < sizeXY - 1) {
                rout[ro + X] = riff[ri + x];
                // These means truncate and carry no rounding term. Example: 10 and 13 give 23 >>>
                // 1 = 11, while the last-row code below gives (23 + 1) >>> 1 = 12.
                rout[ro + X + 1] = (byte) (((riff[ri + x] & 255) + (riff[ri + x + 1] & 255)) >>> 1);
                rout[ro + outStride + X] = (byte) (((riff[ri + x] & 255) + (riff[ri + x + sizeXY] & 255)) >>> 1);
                // The four-sample mean also truncates: 10, 11, 12 and 13 give 46 >>> 2 = 11.
                rout[ro + outStride + X + 1] = (byte) (((riff[ri + x] & 255) + (riff[ri + x + 1] & 255)
                        + (riff[ri + x + sizeXY] & 255) + (riff[ri + x + sizeXY + 1] & 255)) >>> 2);
                x++;
                X += 2;
            }
            // The top two output samples of the last column copy this row's last sample.
            rout[ro + outStride - 2] = riff[ri + sizeXY - 1];
            rout[ro + outStride - 1] = riff[ri + sizeXY - 1];
            // The lower two copy the last sample of the next source row as it is, not a mean of
            // the two rows.
            rout[ro + outStride + outStride - 2] = riff[ri + sizeXY + sizeXY - 1];
            rout[ro + outStride + outStride - 1] = riff[ri + sizeXY + sizeXY - 1];
            // The output advances two rows, because each source row yields two output rows.
            ro += outStride << 1;
            ri += sizeXY;
        }
        // The last source row has no row below, so its lower output row repeats the upper one. Its
        // horizontal means round with + 1.
        int x = 0, X = 0;
        while (x < sizeXY - 1) {
            rout[ro + X] = riff[ri + x];
            rout[ro + X + 1] = (byte) (((riff[ri + x] & 255) + (riff[ri + x + 1] & 255) + 1) >>> 1);
            rout[ro + outStride + X] = riff[ri + x];
            rout[ro + outStride + X + 1] = (byte) (((riff[ri + x] & 255) + (riff[ri + x + 1] & 255) + 1) >>> 1);
            x++;
            X += 2;
        }
        // ro + sizeXY + sizeXY equals ro + outStride, so these two writes are the last two columns
        // of the upper output row. With sizeXY 176 they are ro + 350 and ro + 351.
        rout[ro + sizeXY + sizeXY - 2] = riff[ri + sizeXY - 1];
        rout[ro + sizeXY + sizeXY - 1] = riff[ri + sizeXY - 1];
        // ro + 4 * sizeXY ends the lower output row, so these are ro + 702 and ro + 703 for sizeXY
        // 176. All four copy the final source sample.
        rout[ro + sizeXY + sizeXY + sizeXY + sizeXY - 2] = riff[ri + sizeXY - 1];
        rout[ro + sizeXY + sizeXY + sizeXY + sizeXY - 1] = riff[ri + sizeXY - 1];
    }/***doubleSize***/
}
