/*
 * Turns a planar YCbCr 4:2:0 picture into packed RGB ints, with one Cb and one Cr sample serving
 * each 2x2 block of luma. The constructor fills four 256-entry tables with each chroma value's
 * share of red, green and blue, so ConverterImage only adds those shares to luma and clamps the
 * result through intRGB.
 */
package com.torvoria.android.sip.video.decoderH263;

class CreateRGBfromYCC {

    private int[] tab_R_Cr;
    private int[] tab_G_Cb;
    private int[] tab_G_Cr;
    private int[] tab_B_Cb;

    // Packs the red, green and blue values, each clamped to 0..255, into an RGB int
    static int intRGB(int iReb, int iGreed, int iBlue) {

        // Each channel is clamped before it is shifted into place, e.g. red 300, green -5 and blue
        // 200 give 0xFF00C8; the top byte stays zero.
        iReb = iReb < 0 ? 0 : (iReb > 255 ? (0xFF << 16) : (iReb << 16));
        iGreed = iGreed < 0 ? 0 : (iGreed > 255 ? (0xFF << 8) : (iGreed << 8));

        iBlue = iBlue < 0 ? 0 : (iBlue > 255 ? (0xFF) : (0xFF & iBlue));
        return (iReb | iGreed | iBlue);
    }

    /**
     * Scales a chroma offset, truncating toward zero and clamping to -128..127, so 100 at factor
     * 1.5 gives 127.
     */
    static int scalar(int iv, double factor) {

        return iv >= 0 ? Math.min(127, (int) (iv * factor))
                : Math.max(-128, (int) (iv * factor));

    }

    public CreateRGBfromYCC(boolean flagFactor, double factorColor) {
        createTab(flagFactor, factorColor);
    }

    public CreateRGBfromYCC() {
        this(false, 1d);
    }

    private void createTab(boolean flagFactor, double factorColor) {

        tab_R_Cr = new int[0x100];
        tab_G_Cr = new int[0x100];
        tab_G_Cb = new int[0x100];
        tab_B_Cb = new int[0x100];

        // lookup tables for the chroma contributions, chroma from -128 to 127
        for (int index = 0; index < 0x100; index++) {
            // The index is the unsigned chroma byte, so subtracting 128 centres it on zero: index
            // 200 gives 72, and tab_R_Cr[200] is (int)(1.4013 * 72) = 100.
            int factorCR = (index - 128);
            int factorCB = (index - 128);
            if (flagFactor) {
                factorCB = scalar(factorCB, factorColor);
                factorCR = scalar(factorCR, factorColor);
            }
            tab_R_Cr[index] = (int) (1.40133779264214040d * factorCR);
            tab_G_Cr[index] = (int) (-0.71360381861575180d * factorCR);
            tab_G_Cb[index] = (int) (-0.34441087613293053d * factorCB);
            tab_B_Cb[index] = (int) (1.77341389728096650d * factorCB);
        }
    }

    /**
     * Expects in to hold the Y, Cb and Cr planes in that order, each chroma plane a quarter of the
     * luma size; width and height must be even, since each pass writes a 2x2 block.
     */
    public void ConverterImage(byte[][] in, int out[], int pictureWidth,
                               int pictureHeight) {

        int cols = pictureWidth;
        int rows = pictureHeight;
        byte[] tabY = in[0];
        byte[] tabCB = in[1];
        byte[] tabCR = in[2];

        int indexImg1 = 0;
        int indexImg2 = cols;

        int indexY1 = 0;
        int indexY2 = cols;

        int indexCB = 0;
        int indexCR = 0;

        int indexCols;
        int indexRows = 0;

        for (indexRows = 0; indexRows < rows; indexRows += 2) {
            for (indexCols = 0; indexCols < cols; indexCols += 2) {

                int CR = 0x00FF & tabCR[indexCR++];
                int CB = 0x00FF & tabCB[indexCB++];

                int R_CR = tab_R_Cr[CR];
                int G_CR = tab_G_Cr[CR];
                int G_CB = tab_G_Cb[CB];
                int B_CB = tab_B_Cb[CB];

                // convertion data YCbCr to intRGB

                int Y = 0x00FF & tabY[indexY1++];

                int cReb = Y + R_CR;
                int cGreed = Y + G_CR + G_CB;
                int cBlue = Y + B_CB;

                out[indexImg1++] = intRGB(cReb, cGreed, cBlue);

                Y = 0x00FF & tabY[indexY1++];

                cReb = Y + R_CR;
                cGreed = Y + G_CR + G_CB;
                cBlue = Y + B_CB;

                out[indexImg1++] = intRGB(cReb, cGreed, cBlue);

                Y = 0x00FF & tabY[indexY2++];

                cReb = Y + R_CR;
                cGreed = Y + G_CR + G_CB;
                cBlue = Y + B_CB;

                out[indexImg2++] = intRGB(cReb, cGreed, cBlue);

                Y = 0x00FF & tabY[indexY2++];

                cReb = Y + R_CR;
                cGreed = Y + G_CR + G_CB;
                cBlue = Y + B_CB;

                out[indexImg2++] = intRGB(cReb, cGreed, cBlue);
            }
            // Each pointer has just crossed one row, so adding one more row puts it on the next
            // pair: with 176 columns, indexY1 goes from 176 to 352 and indexY2 from 352 to 528.
            indexY1 += cols;
            indexY2 += cols;

            indexImg1 += cols;
            indexImg2 += cols;
        }
    }
}
