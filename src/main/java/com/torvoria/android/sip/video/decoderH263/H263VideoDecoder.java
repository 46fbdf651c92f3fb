/*
 * Decodes an H.263 bitstream into QCIF pictures on its own thread and passes each one, converted
 * by CreateRGBfromYCC, to an H263DecoderListener. connect fixes the 176 x 144 geometry, allocates
 * the plane buffers and starts run. run reads a start code (and, for group number 0, the picture
 * header that sets the per-picture flags), waits until playing or a single frame is requested,
 * then calls parsingOneFrame. That method swaps reference and target planes and pads the reference
 * when needed; parsingGOBs then parses, dequantizes, inverse transforms and predicts each
 * macroblock. Modes and vectors are shared through mbMotion and mbMode, coefficients through
 * coeffs, and each macroblock is reconstructed one step after its header is parsed.
 */
package com.torvoria.android.sip.video.decoderH263;

import com.torvoria.android.helper.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * H263VideoDecoder extends the Thread class so that it carries on decoding
 * frames one by one from a InputStream, then converts each decoded frame to
 * RGB and passes it to the listener, in order it repaints.
 */
public class H263VideoDecoder extends Thread
{

    // Frame's dimension.
    private int frameWidth;
    /**
     * Set in connect, together with frameWidth, to the fixed 176 x 144 picture size; every plane
     * length, stride and block position below is derived from these two values.
     */
    private int frameHeight;
    /**
     * One int per luma pixel, allocated once in connect and refilled for every picture; the
     * listener and getFrameImageRGB receive this same array, so its contents change when the next
     * picture is drawn.
     */
    private int[] imageFrameRGB;

    // Variables to draw the image
    private CreateRGBfromYCC createRGB;

    // Starting of session
    private int counterFrames;
    /**
     * Pacing mode: zero or less disables waiting, 99 paces from the stream's temporal references,
     * and any other positive value paces at a fixed 1000 / rateFrame milliseconds per picture
     * (integer division, so 3 gives 333 ms).
     */
    private int rateFrame;

    // Parsing
    private InputStreamNumber myInputStream;

    // Status of the decoder: ended, in action
    private boolean notClose;
    /**
     * Wall clock deadline in milliseconds for the next picture; pauseSleep advances it and waits
     * for it, while connect and opPlayPause reset it to the current time, so time spent paused is
     * not made up afterwards.
     */
    private long rifTime;
    /**
     * False after connect, so run waits in 100 ms steps until opPlayPause sets it or readOneFrame
     * asks for a single picture.
     */
    private boolean inPlaying;
    /**
     * Set by readOneFrame and cleared by run just before parsingOneFrame, so each request lets one
     * picture through while paused.
     */
    private boolean flagReadOneFrame;

    // Listener
    private H263DecoderListener myListener;

    //------------------------------------------------------------------------
    // Variables for the decoding process

    // Picture format type:
    private int h263PictureWidth;
    /**
     * Width and height in pixels of the coded picture, also fixed to QCIF in connect; the picture
     * header only warns when its format field differs.
     */
    private int h263PictureHeight;
    /**
     * Macroblocks per row: 176 / 16 = 11.
     */
    private int num_MB_width;
    /**
     * Macroblock rows: 144 / 16 = 9, so a picture holds 99 macroblocks.
     */
    private int num_MB_height;

    /**
     * Separable cosine basis used by idctDouble; filled by createDctTable, which connect calls
     * only when floatIdct is non-zero.
     */
    private static double[][] idctCos = new double[8][8];

    /**
     * Temporal reference of the picture decoded before the current one; connect sets it to -1.
     */
    private int numBeforeFrame;
    /**
     * Temporal reference distance to the previous picture, kept in 0..255; for example TR 250
     * followed by TR 3 gives 3 - 250 + 256 = 9. Used for rate-99 pacing and for scaling P vectors
     * into B vectors.
     */
    private int numDelayFrame;
    /**
     * 8-bit temporal reference of the current picture, read first in the picture header.
     */
    private int numFrame;
    /**
     * Zero when the picture carries no PB frame, so rate-99 pacing charges the whole numDelayFrame
     * to the P picture.
     */
    private int numTRB;// Temporal Reference for B-frame.

    /**
     * Six 8x8 blocks per macroblock: luma blocks 0-3, then Cb (4) and Cr (5). In every coded block
     * pattern, block b is bit (5 - b), and B-frame blocks reuse the same bits with indices 6-11.
     */
    private int blocksPerMacroblock;

    // Altri flags
    private int flagInterFrame; // PTYPE coding type: 0 for an I picture, 1 for a P picture

    /**
     * When non-zero, every header field and coefficient is read through decodeArithSymbol instead
     * of the bit tables, and initArithDecoder runs again at each picture and GOB start.
     */
    private int flagSyntaxBasedArithmetic; // SAC flag

    /**
     * When non-zero, luma prediction for P macroblocks goes through overlappedBlockMotion, and the
     * picture header forces flagUnrestrictedMotionVector on so prediction reads from the padded
     * planes.
     */
    private int flagAdvancedPrediction; // AP
    /**
     * Count of consecutive zero bits seen by readArithBit, used to drop a stuffing bit after a
     * long run of zeros; reset by initArithDecoder.
     */
    private int bitRunCount = 0;
    /**
     * Twelve coefficient blocks of 64 ints: 0-5 for the P macroblock and 6-11 for its B blocks.
     * Dequantized values are stored in raster order through the zigzag table, then replaced in
     * place by the inverse DCT output that writeBlock adds to the picture.
     */
    private int[][] coeffs;

    /**
     * Current quantizer, set by QUANT and GQUANT and moved by DQUANT, then clamped to 1..31 in
     * parsingGOBs.
     */
    private int pQuant;
    /**
     * Index into TableC.BQUANT_FACTOR used to derive the quantizer of B blocks from pQuant.
     */
    private int dbQuant;
    /**
     * Non-zero when the picture carries a PB frame: B blocks are read and predicted into
     * frameBidir, which parsingOneFrame shows before the P picture and counts as one extra frame.
     */
    private int flagPBframesMode; 

    /**
     * Computed from the UMV bit before advanced prediction is folded into
     * flagUnrestrictedMotionVector, so AP alone still wraps vectors the default way in wrapMv.
     */
    private boolean flagDefaultMotionVectorRange; // UMV off: vectors wrap into -16..15.5 pels
    /**
     * When non-zero, parsingGOBs skips its range check of decoded vectors and predictMacroblock
     * reads from paddedPlanes with stride frameWidth + 64.
     */
    private int flagUnrestrictedMotionVector; // UMV or AP: vectors may point outside the picture

    /**
     * Ends the coefficient loop of the current block; written by readCoefficients, decodeTcoef and
     * decodeEscapeTcoef.
     */
    private int flagLastCoeff;

    /**
     * While set, getMedianMv treats the macroblocks above as unavailable for vector indices 0-2;
     * it is cleared at the first macroblock of a later row that is not preceded by a GOB header.
     */
    private int flagGobStart; // 1 when a Group of Blocks header has just been read
    /**
     * Set by any parsing helper on an invalid code, out of range coefficient index or out of range
     * vector; parsingGOBs checks it at several points and then resynchronizes at the next start
     * code.
     */
    private int errorFlag;
    // Arithmetic decoder
    private int arithSymbol;
    /**
     * Arithmetic decoder state: arithLow and arithHigh bound a 16-bit interval, arithCode holds 16
     * stream bits, arithBit the last bit read; arithRange, arithCumFreq and arithSymbol are
     * working values of decodeArithSymbol.
     */
    private int arithRange;
    private int arithLow;
    private int arithHigh;
    private int arithCode;
    private int arithCumFreq;
    private int arithBit;

    // Chroma planes, half the frame size each way
    private int chromaWidth;
    /**
     * Cb and Cr planes are 88 x 72, half the luma size in each direction.
     */
    private int chromaHeight;

    // Frames YCC
    private byte[][] frameNext; 
    /**
     * Last decoded picture, used as reference for prediction and as source for padding.
     */
    private byte[][] framePrev; 
    /**
     * Picture being reconstructed; after the swap in parsingOneFrame it is the older buffer that
     * gets overwritten.
     */
    private byte[][] frameBidir;
    /**
     * B picture of a PB frame, filled first by forward prediction and then averaged with the new P
     * picture in predictMacroblockBlock.
     */
    private byte[][] frameOut; 
    /**
     * Destination of P reconstruction; parsingOneFrame points each plane at the matching frameNext
     * plane.
     */
    private int[] paddedOffsets; 
    /**
     * Index of pixel (0,0) inside each padded plane: luma (176 + 64) * 32 + 32 = 7712, chroma (88
     * + 32) * 16 + 16 = 1936.
     */
    private byte[][] paddedPlanes; 

    // Motion compensation parameters
    private int[][][][] mbMotion; 
    /**
     * mbMotion is indexed [component 0 = x, 1 = y][vector 0 for the whole macroblock, 1-4 for the
     * four luma blocks][row + 1][column + 1], values in half pixels; mbMode uses the same row and
     * column offset. Row 0 and columns 0 and num_MB_width + 1 form a border filled by parsingGOBs.
     * Mode 2 means four vectors, 3 and 4 intra.
     */
    private int[][] mbMode;

    // Clamping table
    private static byte[] clampTable;

    /**
     * Fixed point tables built by createYuvTables and read by convertYccToRgb, whose results are
     * shifted right by 16 before the clamp lookup.
     */
    private static int[] yTable;
    private static int[] cbBlueTable;
    private static int[] cbGreenTable;
    private static int[] crGreenTable;
    private static int[] crRedTable;

    /**
     * Zero selects idctInteger, any other value idctDouble; it also decides whether connect builds
     * idctCos.
     */
    private int floatIdct; // non-zero picks the floating point inverse DCT
    private static final float DEFAULT_RATE_FRAME = 10;

    /**
     * Creates the decoder; call connect() to start decoding a stream.
     */
    public H263VideoDecoder()
    {
        // The thread name doubles as the log tag used throughout the decoder.
        super("DecoderVideoH263");

        notClose = true;
        inPlaying = false;
        createRGB = new CreateRGBfromYCC();

        // Tables data 
        coeffs = new int[12][64];
        // Frame of the image edited
        frameNext = new byte[3][];
        framePrev = new byte[3][];
        frameBidir = new byte[3][];
        frameOut = new byte[3][];
        paddedOffsets = new int[3];
        paddedPlanes = new byte[3][];
        // Fixed sizes larger than the 11 + 2 columns by 9 + 2 rows the QCIF grid needs with its
        // border.
        mbMotion = new int[2][5][73][90];
        mbMode = new int[73][90];

        // connect resets these values again before decoding starts.
        numFrame = 0;
        numBeforeFrame = -1;
    }

    /**
     * private method limit9bit returns a value comprised between -256 and 255
     * @param ivalue 
     * @return int
     */
    private static int limit9bit(int ivalue)
    {
        // Keeps inverse DCT output within -256..255, so writeBlock's clampTable index (residual +
        // 384 + pixel) stays within the table: at least -256 + 384 + 0 = 128, at most 255 + 384 +
        // 255 = 894.
        if (ivalue < -256)
        {
            ivalue = -256;
        } else if (ivalue > 255)
        {
            ivalue = 255;
        }
        return ivalue;
    }

    /**
     * Method sign returns the sign of a number
     * @param ivalue
     * @return int
     */
    private static int sign(int ivalue)
    {
        // Zero counts as positive; callers multiply by a magnitude computed from Math.abs, so a
        // zero sum still yields zero.
        return ((ivalue < 0) ? -1 : 1);
    }

    /**
     * Method for calling in order to create the image frame
     * with the class - CreateRGBfromYCC -. This method is called after reading
     * one frame.
     * @param imageYcc 
     */
    private void createFrameImage(byte imageYcc[][])
    {
        // Draw the image
        this.createRGB.ConverterImage(imageYcc, this.imageFrameRGB,
                this.frameWidth, this.frameHeight);
        // The listener receives the shared imageFrameRGB array, which the next call overwrites.
        this.myListener.repaint(this.imageFrameRGB,
                this.frameWidth,
                this.frameHeight);
    }

    /**
     * Method getFrameImageRGB returns the array of RGB frame image.
     * @return int[] - Array of frame [width*height]
     */
    public int[] getFrameImageRGB()
    {
        // Returns the live buffer, not a copy, so its contents change with each decoded picture.
        return this.imageFrameRGB;
    }

    /**
     * Method getFrameWidth returns the image frame width.
     * @return int
     */
    public int getFrameWidth()
    {
        return this.frameWidth;
    }

    /**
     * Method getFrameHeight returns the image frame height.
     * @return int
     */
    public int getFrameHeight()
    {
        return this.frameHeight;
    }

    /**
     * Connect method sets up the stream to read H263 frames from, allocates
     * the frame buffers and starts the decoder thread. Errors are reported
     * through the listener.
     * @param inputStream stream to read the frames from
     * @param listener receiver of decoded frames and notifications
     * @param rateFrames int of the wished F.Rate.
     */
    public void connect(InputStream inputStream, H263DecoderListener listener,
            int rateFrames)
    {
        // Must be called once per instance: it ends in Thread.start, which throws
        // IllegalThreadStateException on a second call.
        this.myListener = listener;
        this.rateFrame = rateFrames;
        this.notClose = true;
        this.inPlaying = false;
        // Wraps the stream for the bit-level peek, pop and skip calls used by all parsing methods.
        this.myInputStream = new InputStreamNumber(inputStream);

        // Geometry is fixed here, not taken from the picture header.
        this.h263PictureWidth = 176;
        this.h263PictureHeight = 144;

        // The clamp table is static and must exist before any writeBlock or pixel conversion runs.
        createClampTable();

        // 176 / 16 = 11 columns and 144 / 16 = 9 rows of macroblocks, 99 in all.
        this.num_MB_width = h263PictureWidth / 16;
        this.num_MB_height = h263PictureHeight / 16;

        this.frameWidth = h263PictureWidth;
        this.frameHeight = h263PictureHeight;
        // Chroma planes are 88 x 72.
        this.chromaWidth = this.frameWidth >>> 1;
        this.chromaHeight = this.frameHeight >>> 1;
        this.imageFrameRGB = new int[this.frameWidth * this.frameHeight];

        // Number of block in the basic MB
        this.blocksPerMacroblock = 6;

        int arrayLength; 
        // Three planes per frame buffer: luma 176 * 144 = 25344 bytes, each chroma plane 88 * 72 =
        // 6336 bytes.
        for (int i = 0; i < 3; i++)
        {
            if (i == 0)
            {
                arrayLength = this.frameWidth * this.frameHeight;
            } else
            {
                arrayLength = this.chromaWidth * this.chromaHeight;
            }

            this.frameNext[i] = new byte[arrayLength];
            this.framePrev[i] = new byte[arrayLength];
            this.frameBidir[i] = new byte[arrayLength];
        }

        // Padded planes add a 32 pixel luma and 16 pixel chroma margin on every side, so vectors
        // pointing outside the picture still index inside the array.
        for (int i = 0; i < 3; i++)
        {
            int paddedLength;
            if (i == 0)
            {
                // (176 + 64) * (144 + 64) = 240 * 208 = 49920 bytes.
                paddedLength = (this.frameWidth + 64) * (this.frameHeight + 64);
                this.paddedPlanes[i] = new byte[paddedLength];
                // Skips 32 margin rows of 240 bytes plus 32 margin columns: 7712.
                this.paddedOffsets[i] = (this.frameWidth + 64) * 32 + 32;
            } else
            {
                // (88 + 32) * (72 + 32) = 120 * 104 = 12480 bytes.
                paddedLength = (this.chromaWidth + 32) * (this.chromaHeight
                        + 32);
                this.paddedPlanes[i] = new byte[paddedLength];
                // 16 margin rows of 120 bytes plus 16 columns: 1936.
                this.paddedOffsets[i] = (this.chromaWidth + 32) * 16 + 16;
            }
        }

        if (floatIdct != 0)
        {
            createDctTable();
        }
        Logger.getInstance().println("DecoderVideoH263", "connect");

        // Builds the color conversion tables read by convertYccToRgb.
        createYuvTables();

        // counterFrames also decides whether parsingOneFrame pads the reference, since there is no
        // decoded reference before the first picture.
        this.counterFrames = 0;
        this.numFrame = 0;
        this.numBeforeFrame = -1;

        // Pacing deadlines count from this moment.
        rifTime = System.currentTimeMillis();

        // The new thread runs run(), which holds this object's monitor for its whole life.
        start();
    }

    /**
     * Method toString returns the decoder's specifications.
     * @return String
     */
    @Override
    public String toString()
    {
        return "DecoderVideoH263 QCIF";
    }

    /**
     * PauseSleep methods put the threads in sleep in order to handle the
     * decoding process and the media frame rate.
     * @param flag boolean - Set up sleep method, it is taken from TRB and
     * numer of frame later loaded.
     */
    private void pauseSleep(boolean flag)
    {
        // rateFrame of zero or less returns at once, without touching rifTime.
        if (this.rateFrame > 0)
        {
            int deltaTemp;
            long tempNow;
            // Fixed rate: rate 10 moves the deadline by 1000 / 10 = 100 ms per call.
            if (this.rateFrame != 99)
            {
                this.rifTime += 1000 / this.rateFrame;
            } else if (flag)
            {
                // Rate 99, B picture of a PB frame: the deadline moves by TRB * 100 ms.
                this.rifTime += this.numTRB * 100;
            } else
            {
                // Rate 99, called from the picture header: moves by the rest of the temporal
                // distance, so with numDelayFrame 3 and numTRB 1 the two calls add 200 ms and 100
                // ms, 300 ms in all.
                this.rifTime += (this.numDelayFrame - this.numTRB) * 100;
            }
            tempNow = System.currentTimeMillis();
            // A negative difference means decoding is behind schedule: no wait happens and the
            // deadline is not reset, so following pictures are shown without delay until the
            // schedule is caught up.
            deltaTemp = (int) (this.rifTime - tempNow);
            if (deltaTemp > 0)
            {
                try
                {
                    // Object.wait needs this object's monitor, which is held because pauseSleep is
                    // reached only from the synchronized run; an interrupt just ends the wait
                    // early.
                    this.wait(deltaTemp);
                } catch (InterruptedException excps)
                {
                }
            }
        }
    }

    /**
     * Method isPlaying returns information for starting or stopping the
     * playing.
     * @return boolean
     */
    public boolean isPlaying()
    {
        return this.inPlaying;
    }

    /**
     * Method opPlayPause operate for changing the state of the player thread.
     * If inPlaying is true then the Decoder Thread stops.
     */
    public void opPlayPause()
    {
        // Toggles between playing and paused; resetting the deadline keeps the paused time out of
        // the pacing.
        this.inPlaying = !this.inPlaying;
        this.rifTime = System.currentTimeMillis();
    }

    /**
     * getNUmberFrames returns the number of frames that have been successfully
     * processed
     * @return int - counterFrames
     */
    public int getNumberFrames()
    {
        return this.counterFrames;
    }

    /**
     * Method readOneFrame requests the decoding of a single frame while paused.
     */
    public void readOneFrame()
    {
        // run clears the flag before decoding, so one call lets exactly one picture through while
        // paused.
        this.flagReadOneFrame = true;
    }

    /**
     * Method close stops the decoding loop.
     */
    public void close()
    {
        // The flag is tested only in the loop conditions of run, so a picture already being
        // decoded is finished first.
        this.notClose = false;
    }

    /**
     * Method run method running the Thread calling methods of for decoding the
     * bit stream
     */
    @Override
    public synchronized void run()
    {
        // Runs with the monitor held, which is what allows the wait calls here and in pauseSleep.
        Logger.getInstance().println("DecoderVideoH263", "starting");
        try
        {
            // Each pass consumes one start code and group number; the loop ends on group number 31
            // (parsingStartHeader returns 0) or after close, which short-circuits before any more
            // reading.
            while (this.notClose && parsingStartHeader() != 0)
            {
                // Gives other threads a chance to run between pictures.
                Thread.yield();
                // Polls every 100 ms rather than blocking indefinitely, so close is noticed within
                // that time.
                while (!this.inPlaying && !this.flagReadOneFrame
                        && this.notClose)
                {
                    try
                    {
                        // wait releases the monitor while sleeping, so other synchronized callers
                        // are not blocked.
                        this.wait(100L);
                    } catch (InterruptedException excps)
                    {
                    }
                }

                if (this.notClose)
                {
                    // Cleared before decoding so a readOneFrame during decoding requests the
                    // following picture.
                    this.flagReadOneFrame = false;
                    parsingOneFrame();
                    // One count per P picture; parsingOneFrame adds one more for a B picture.
                    this.counterFrames++;
                }
            }
        } catch (IOException e)
        {
            // On a read failure the loop stops and the listener gets the exception message before
            // the close notification below.
            close();
            this.myListener.notifyError(e.getMessage());
        }
        Logger.getInstance().println("DecoderVideoH263", "ending");
        // Reached after end of sequence, close or an IOException.
        this.myInputStream.close();

        // The listener is told the decoder has finished after the stream is closed.
        this.myListener.notifyClose();
    }

    /**
     * searchHeader method skips bits until a 17-bit start code is found.
     * @throws java.io.IOException
     */
    private void searchHeader() throws IOException
    {
        while (true)
        {
            // A 17-bit peek equals 1 only when sixteen zero bits are followed by a one, the start
            // code prefix.
            if (this.myInputStream.topBits(17) == 1)
            {
                return;
            }
            // Slides forward one bit at a time until the prefix is found or the stream throws; the
            // start code itself is left unread for the caller.
            this.myInputStream.skipBits(1);
        }
    }

    /**
     * Method parsingStartHeader.
     * @return GroupNumber (GN) + 1, or 0 at the end of the sequence.
     * @throws java.io.IOException
     */
    private int parsingStartHeader() throws IOException
    {
        int result;

        searchHeader();
        // Consumes the 17-bit start code located by searchHeader.
        this.myInputStream.popBits(17);
        // 5-bit group number that follows the start code.
        int countGOBtmp = this.myInputStream.popBits(5); // GN
        // Group number 31 ends the sequence.
        if (countGOBtmp == 31)
        {
            result = 0;
        } else
        {
            // Only group number 0 begins a picture, so only it is followed by a picture header.
            if (countGOBtmp == 0) // 0 for the first GOB
            {
                parsingPictureHeader();
                if (this.flagSyntaxBasedArithmetic != 0)
                {
                    // The arithmetic decoder is primed with 16 bits right after the header, before
                    // any macroblock symbol.
                    initArithDecoder(); // Init arithmetic decoding
                }
            }
            // Adding 1 keeps 0 free for end of sequence: group number 4 returns 5.
            result = countGOBtmp + 1;
        }
        return result;
    }

    /**
     * Method parsingOneFrame reads via the stream the whole frame.
     * @throws IOException
     */
    private void parsingOneFrame() throws IOException
    {
        byte[] planeTmp;

        // Swap frame with the previous one
        for (int i = 0; i < 3; i++)
        {
            // After the swap framePrev holds the last decoded picture and frameNext the older
            // buffer, which frameOut now points at and which reconstruction overwrites.
            planeTmp = this.framePrev[i];
            this.framePrev[i] = this.frameNext[i];
            this.frameNext[i] = planeTmp;
            this.frameOut[i] = this.frameNext[i];
        }

        // Padding is needed only when vectors may leave the picture, and is skipped for the first
        // picture because framePrev holds no decoded data yet.
        if (this.flagUnrestrictedMotionVector != 0 && this.counterFrames > 0)
        {
            // Padded copies of the reference with a 32 pixel luma margin and 16 pixel chroma
            // margins, matching the sizes allocated in connect.
            Elaboration.padPlane(this.framePrev[0], this.paddedPlanes[0],
                    this.paddedOffsets[0], this.frameWidth, this.frameHeight,
                    32);
            Elaboration.padPlane(this.framePrev[1], this.paddedPlanes[1],
                    this.paddedOffsets[1], this.chromaWidth, this.chromaHeight,
                    16);
            Elaboration.padPlane(this.framePrev[2], this.paddedPlanes[2],
                    this.paddedOffsets[2], this.chromaWidth, this.chromaHeight,
                    16);
        }

        parsingGOBs();

        // In a PB frame the B picture is shown first, counted as an extra frame, and followed by a
        // pacing wait before the P picture.
        if (this.flagPBframesMode != 0)
        {
            createFrameImage(this.frameBidir);
            this.counterFrames += this.flagPBframesMode;
            if (this.rateFrame > 0)
            {
                pauseSleep(true);
            }
        }

        // frameOut aliases frameNext, the picture just reconstructed.
        createFrameImage(this.frameOut);
    }

    /**
     * Method parsingPictureHeader
     * @return 1 on success, -1 when the picture uses unsupported options
     * @throws java.io.IOException
     */
    private int parsingPictureHeader() throws IOException
    {
        int result = 1;

        // Keeps the previous temporal reference to measure the distance to this one.
        this.numBeforeFrame = this.numFrame;
        this.numFrame = this.myInputStream.popBits(8); // TR
        // Temporal distance modulo 256: TR 2 after TR 254 gives 2 - 254 = -252, corrected below to
        // 4.
        this.numDelayFrame = this.numFrame - this.numBeforeFrame;
        if (this.numDelayFrame < 0)
        {
            this.numDelayFrame += 256;
        }
        // The first PTYPE bit should be 1; any other value only raises a warning.
        int flag = this.myInputStream.popBits(1); // PTYPE
        if (flag != 1)
        {
            this.myListener.notifyWarning(
                    "spare in picture header should be \"1\"");
        }
        if (this.myInputStream.popBits(1) != 0) // PTYPE
        {
            this.myListener.notifyWarning(
                    "H.261 distinction bit should be \"0\"");
        }
        // Split screen stops header parsing here and returns -1, leaving the remaining header
        // fields unread.
        if (this.myInputStream.popBits(1) != 0) // PTYPE
        {
            this.myListener.notifyError(
                    "split-screen not supported in this version");
            result = -1;
        } else 
        {
            if (this.myInputStream.popBits(1) != 0 // PTYPE
                    )
            {
                this.myListener.notifyWarning(
                        "document camera indicator not supported in this version");
            }

            if (this.myInputStream.popBits(1) != 0) // PTYPE
            {
                this.myListener.notifyWarning(
                        "frozen picture not supported in this version");
            }

            // 3-bit source format; the warning text ties 2 to QCIF, the only geometry this decoder
            // allocates.
            if (this.myInputStream.popBits(3) != 2) // PTYPE
            {
                this.myListener.notifyWarning(
                        "Only QCIF format supported in this java version");
            }

            this.flagInterFrame = this.myInputStream.popBits(1); // PTYPE
            this.flagUnrestrictedMotionVector =
                    this.myInputStream.popBits(1); // UMV
            // Taken from the UMV bit alone, before the AP override below.
            this.flagDefaultMotionVectorRange =
                    this.flagUnrestrictedMotionVector == 0;
            this.flagSyntaxBasedArithmetic = this.myInputStream.popBits(1); // SAC
            this.flagAdvancedPrediction = this.myInputStream.popBits(1); // AP

            // Advanced prediction also needs the padded reference frames
            this.flagUnrestrictedMotionVector =
                    (this.flagAdvancedPrediction != 0) ? 1 : this.flagUnrestrictedMotionVector;

            // Set when this picture also carries a B picture.
            this.flagPBframesMode = this.myInputStream.popBits(1); // PB
            // Initial quantizer of the picture, later replaced by GQUANT and adjusted by DQUANT.
            this.pQuant = this.myInputStream.popBits(5); // QUANT
            // CPM stops parsing and returns -1 with the TRB, DBQUANT and spare fields unread.
            if (this.myInputStream.popBits(1) != 0) // CPM
            {
                this.myListener.notifyError(
                        "CPM not supported in this version");
                result = -1;
            } else 
            {
                // TRB and DBQUANT are present only when PB frames are on.
                if (this.flagPBframesMode != 0) // PB
                {
                    this.numTRB = this.myInputStream.popBits(3); // TRB
                    this.dbQuant = this.myInputStream.popBits(2); // DBQUANT
                } else 
                {
                    // With no B picture, rate-99 pacing gives the whole temporal distance to the P
                    // picture.
                    this.numTRB = 0;
                }

                // Pacing happens before the picture is decoded and is skipped when the temporal
                // reference did not advance.
                if (this.rateFrame > 0 && this.numDelayFrame > 0)
                {
                    pauseSleep(false);
                }
                // Each PEI bit of 1 is followed by 8 spare bits, which are read and discarded
                // until a PEI of 0.
                int pei = this.myInputStream.popBits(1); // PEI
                while (pei != 0)
                {
                    this.myInputStream.popBits(8); // PSPARE
                    pei = this.myInputStream.popBits(1); // PEI
                }
            }
        }
        return result;
    }

    /**
     * Decodes all macroblocks of one picture, starting from the first macroblock after the picture
     * header, and returns at the next picture or end-of-sequence start code, at a group number
     * beyond the last row, or after macroblock 98. Reconstruction of each macroblock is delayed
     * until the next macroblock's header has been read, because overlapped prediction needs the
     * right neighbour's mode and vectors; the previous macroblock's coefficients are still in
     * coeffs at that point.
     */
    private void parsingGOBs() throws IOException
    {
        // Set for a skipped macroblock, which takes the zero vector prediction and has no
        // coefficients.
        int notCoded = 0; // COD: 1 when the macroblock is not coded
        int cbpAcc = 0; // Accumulator for CBP
        // Coded block pattern of the B blocks, bit 5 - b for block b.
        int bCbp = 0; 
        // MODB value: 0 means no B vector delta and no B coefficients, 1 a vector delta only, 2 a
        // vector delta and a B coded block pattern.
        int mbTypeB = 0; 
        // Low three bits of MCBPC: 0 and 1 inter (1 with DQUANT), 2 four vectors, 3 and 4 intra (4
        // with DQUANT).
        int mbTypeCode = 0; 
        // Column of the current macroblock within its row (0..10); countGOB below is its row
        // (0..8).
        int countMBinGOB = 0; 
        int countGOB = 0; 

        // B vector delta of the current macroblock in half pixels.
        int bMvdX = 0; 
        int bMvdY = 0; 

        // prevBMvdX and prevBMvdY, lastMbSeen aside, hold the previous macroblock's values for its
        // delayed reconstruction.
        int prevBMvdX = 0;
        int prevBMvdY = 0; 
        // Makes sure the extra reconstruction pass for the last macroblock runs only once.
        boolean lastMbSeen = false; 
        // Coded block pattern of the previous macroblock, used when its blocks are reconstructed.
        int prevCbp = 0; 
        int prevBCbp = 0; 
        // Whether the previous macroblock was skipped, which decides whether its B blocks get
        // bidirectional averaging.
        int prevNotCoded = 0; 

        // Maps the 2-bit DQUANT index to a quantizer change: index 0 gives -1, index 3 gives +2.
        int[] dquantValues =
        {
            -1, -2, 1, 2
        };

        // 99 macroblocks in a QCIF picture.
        int num_MB = this.num_MB_width * this.num_MB_height;
        int countMB = 0;
        // The picture header acts as a GOB start, so the first row predicts without above
        // neighbours.
        this.flagGobStart = 0;

        // Initialize edges of summary structures
        for (int mbCol = 1; mbCol < this.num_MB_width + 1; mbCol++)
        {
            for (int vec = 0; vec < 5; vec++)
            {
                // Row 0 above the picture holds 999 in every vector, which getMedianMv reads as
                // unavailable and replaces with the left candidate.
                this.mbMotion[0][vec][0][mbCol] = 999;
                this.mbMotion[1][vec][0][mbCol] = 999;
            }
            this.mbMode[0][mbCol] = 3;
        }
        // Border columns left and right of the picture get zero vectors, so a missing neighbour
        // contributes 0 to the median, and mode 3 like the top row.
        for (int mbRow = 0; mbRow < this.num_MB_height + 1; mbRow++)
        {
            for (int vec = 0; vec < 5; vec++)
            {
                this.mbMotion[0][vec][mbRow][0] = 0;
                this.mbMotion[1][vec][mbRow][0] = 0;
                this.mbMotion[0][vec][mbRow][this.num_MB_width + 1] = 0;
                this.mbMotion[1][vec][mbRow][this.num_MB_width + 1] = 0;
            }
            this.mbMode[mbRow][0] = 3;
            this.mbMode[mbRow][this.num_MB_width + 1] = 3;
        }
        // OK!,edges of summary structures are initialized

        this.errorFlag = 0;

        // Flag for the start of the transmission
        boolean gobStartSeen = false; 

        // Flag for the reading of the a pack of GOB
        boolean parsing = true; 
        // Ends only through the returns below: next picture or end of sequence, a group number
        // past the last row, or all 99 macroblocks done.
        while (parsing)
        {
            // After a parsing error the rest of the data up to the next start code is skipped.
            if (this.errorFlag != 0)
            {
                Logger.getInstance().println("DecoderVideoH263",
                        "Warning: A Fault Condition Has Occurred - Resyncing");
                searchHeader();
                this.errorFlag = 0;
            }
            boolean scanning = true;
            // Each continue and break below leaves this loop, because scanning is already false
            // when the condition is tested again; execution then goes on to macroblock parsing.
            while (scanning)
            {
                scanning = false;
                // Shifting the 22-bit peek right by 6 keeps its top 16 bits; zero there means a
                // start code may follow.
                if (this.myInputStream.topBits(22) >>> 6 == 0)
                {
                    searchHeader();

                    // After the 17-bit start code, the 22-bit peek equals 32 + group number: 63 is
                    // group 31 (end of sequence) and 32 below is group 0 (a new picture).
                    // Returning leaves the start code for run to read.
                    if (this.myInputStream.topBits(22) == 63)
                    {
                        // PSC for end of sequence
                        if (this.flagSyntaxBasedArithmetic != 0 && countMB < num_MB)
                        {
                            continue;
                        }
                        return;
                    }
                    if (this.myInputStream.topBits(22) == 32)
                    {
                        // PSC for new picture
                        if (this.flagSyntaxBasedArithmetic != 0 && countMB < num_MB)
                        {
                            continue;
                        }
                        return;
                    }

                    // With arithmetic coding a GOB header is accepted only at the start of a
                    // macroblock row.
                    if (this.flagSyntaxBasedArithmetic != 0 && countMB % this.num_MB_width != 0)
                    {
                        continue;
                    }

                    // check that GBSC is at correct place
                    if (this.flagSyntaxBasedArithmetic != 0)
                    {
                        // The low 5 bits of the peek are the group number; group 3 must arrive
                        // when countMB is 3 * 11 = 33.
                        int gobNumber = this.myInputStream.topBits(22) & 0x1f;
                        if (this.num_MB_width * gobNumber != countMB)
                        {
                            break;
                        }
                    }

                    // Pops the start code and group number, so subtracting 1 recovers the group
                    // number.
                    int countGOBtmp = parsingStartHeader() - 1;

                    // Group numbers up to num_MB_height continue the picture; a larger one ends
                    // it.
                    if (countGOBtmp <= this.num_MB_height)
                    {
                        // The 2-bit GFID is read and ignored.
                        this.myInputStream.popBits(2); // GFID

                        // GQUANT replaces the current quantizer for this group.
                        this.pQuant = this.myInputStream.popBits(5); // GQUANT
                        countMBinGOB = 0;
                        countGOB = countGOBtmp;
                        // Resumes at the first macroblock of the given row: group 2 gives countMB
                        // 22.
                        countMB = countGOB * this.num_MB_width;
                        // Suppresses above neighbours in vector prediction until the next row
                        // without a GOB header.
                        this.flagGobStart = 1;
                        gobStartSeen = true;
                        if (this.flagSyntaxBasedArithmetic != 0)
                        {
                            initArithDecoder(); // Init arithmetic decoding
                        }
                        continue;
                    }
                    return;
                }
            }

            // Without a fresh GOB header the position follows from countMB: countMB 25 gives
            // column 3 in row 2.
            if (!gobStartSeen) // No new GOB detected
            {
                countMBinGOB = countMB % this.num_MB_width;
                countGOB = countMB / this.num_MB_width;

                // A new row reached without a GOB header makes the row above usable for vector
                // prediction again.
                if (countMBinGOB == 0 && countGOB > 0)
                {
                    this.flagGobStart = 0;
                }

            } else 
            {
                // Position was set by the GOB header just parsed; the flag only lasts for one
                // macroblock.
                gobStartSeen = false;
            }

            // All macroblocks done; the delayed reconstruction of the last one has already run.
            if (countMB >= num_MB)
            {
                return;
            }

            // 0: header read, 1: read again (stuffing), 2: error
            int mbState = 1;
            // Repeats only for stuffing codes, which carry no macroblock.
            while (mbState == 1)
            {
                mbState = 0;
                int num_symbol;

                // MB Header:
                if (this.flagSyntaxBasedArithmetic != 0)
                {
                    if (this.flagInterFrame == 1)
                    {
                        num_symbol = decodeArithSymbol(TableA.COD);
                        notCoded = TableC.COD[num_symbol]; // COD
                    } else 
                    {
                        notCoded = 0;
                    }
                } else if (this.flagInterFrame == 1)
                {
                    // In VLC mode COD is only peeked here and consumed below, either in the
                    // skipped branch or before MCBPC.
                    notCoded = this.myInputStream.topBits(1);
                } else 
                {
                    notCoded = 0;
                }

                // A skipped macroblock gets mode 0, a zero vector, no coefficients and no B vector
                // delta; the continue leaves the header loop because mbState is already 0.
                if (notCoded != 0)
                {
                    // Skipping NON-coded MB
                    if (countMB < num_MB)
                    {
                        // Consumes the COD bit that was only peeked.
                        if (this.flagSyntaxBasedArithmetic == 0 && this.flagInterFrame == 1)
                        {
                            this.myInputStream.skipBits(1);
                        }
                        mbTypeCode = 0;
                        bCbp = 0;
                        cbpAcc = bCbp;
                        // The zero vector is also what later macroblocks see as this neighbour's
                        // vector.
                        this.mbMotion[0][0][countGOB + 1][countMBinGOB + 1] = 0;
                        this.mbMotion[1][0][countGOB + 1][countMBinGOB + 1] = 0;
                        bMvdX = 0;
                        bMvdY = 0;
                        continue;
                    }
                    // A skipped macroblock past the end of the picture ends parsing.
                    return;
                }

                // Get MacroBlock type MCBPC
                int mcbpc;
                if (this.flagSyntaxBasedArithmetic != 0)
                {
                    if (this.flagInterFrame == 1)
                    {
                        num_symbol = decodeArithSymbol(TableA.MCBPC_P);
                        mcbpc = TableC.MCBPC_P[num_symbol];
                    } else 
                    {
                        num_symbol = decodeArithSymbol(TableA.MCBPC_I);
                        mcbpc = TableC.MCBPC_I[num_symbol];
                    }
                } else
                {
                    if (this.flagInterFrame == 1)
                    {
                        // Consumes the COD bit of a coded macroblock before MCBPC.
                        this.myInputStream.skipBits(1);
                    }
                    if (this.flagInterFrame == 0)
                    {
                        mcbpc = readMcbpcIntra();
                    } else 
                    {
                        mcbpc = readMcbpcInter();
                    }
                }
                // An invalid MCBPC sends control to resynchronization.
                if (this.errorFlag != 0)
                {
                    mbState = 2;
                    break;
                }
                // 255 marks stuffing, so the macroblock header is read again, COD included.
                if (mcbpc == 255)
                {
                    // Stuffing
                    mbState = 1;
                    continue;
                }

                // The remaining bits from bit 4 upward carry the chroma coded block pattern, used
                // when cbpAcc is formed.
                mbTypeCode = mcbpc & 7;

                // Get MB type information for B-blocks
                if (this.flagPBframesMode != 0) // PB-Frame
                {
                    // B block pattern starts empty so MODB 0 and 1 leave all B blocks uncoded.
                    bCbp = 0;
                    if (this.flagSyntaxBasedArithmetic != 0)
                    {
                        // MODB through the arithmetic decoder; the VLC path reads it with
                        // readMbTypeB.
                        num_symbol = decodeArithSymbol(TableA.MODB);
                        mbTypeB = TableC.MODB[num_symbol];
                    } else
                    {
                        mbTypeB = readMbTypeB();
                    }
                    // Only MODB 2 carries a B coded block pattern.
                    if (mbTypeB == 2)
                    {
                        if (this.flagSyntaxBasedArithmetic != 0)
                        {
                            // The arithmetic path builds the pattern bit by bit: a coded Cr block
                            // alone (block 5) sets bit 0, giving 1.
                            for (int block = 0; block < 4; block++)
                            {
                                num_symbol = decodeArithSymbol(TableA.YCBPB);
                                int cbpBit = TableC.YCBPB[num_symbol];
                                bCbp |= cbpBit << (5 - block);
                            }
                            for (int block = 4; block < 6; block++)
                            {
                                num_symbol = decodeArithSymbol(TableA.UVCBPB);
                                int cbpBit = TableC.UVCBPB[num_symbol];
                                bCbp |= cbpBit << (5 - block);
                            }
                        } else 
                        {
                            // The VLC path reads all six bits at once, block 0 in the top bit.
                            bCbp = this.myInputStream.popBits(6);
                        }
                    }
                }

                // Get CBPY
                int cbpy;
                // CBPY is read with separate arithmetic models for intra and inter macroblocks.
                if (this.flagSyntaxBasedArithmetic != 0)
                {
                    if (mbTypeCode != 3 && mbTypeCode != 4)
                    {
                        num_symbol = decodeArithSymbol(TableA.CBPY);
                        cbpy = TableC.CBPY[num_symbol];
                    } else 
                    {
                        num_symbol = decodeArithSymbol(TableA.CBPY_INTRA);
                        cbpy = TableC.CBPY_INTRA[num_symbol];
                    }
                } else
                {
                    // readCbpy returns -1 and sets errorFlag on an invalid code.
                    cbpy = readCbpy();
                }

                // CBPY might be inverted
                if ((mbTypeCode == 3 || mbTypeCode == 4) && this.flagSyntaxBasedArithmetic == 0)
                {
                    // For intra macroblocks in VLC mode the four luma bits are inverted: 0b0011
                    // becomes 0b1100.
                    cbpy ^= 0xf;
                }

                // Four luma bits above two chroma bits: CBPY 0b1001 with chroma 0b01 gives
                // 0b100101, so blocks 0, 3 and 5 carry coefficients.
                cbpAcc = ((cbpy << 2) | (mcbpc >>> 4));
                // Only modes 1 and 4 carry DQUANT.
                if (mbTypeCode == 1 || mbTypeCode == 4)
                {
                    if (this.flagSyntaxBasedArithmetic != 0)
                    {
                        num_symbol = decodeArithSymbol(TableA.DQUANT);
                        int dquant = TableC.DQUANT[num_symbol];
                        // The arithmetic table value is offset by 2 before it is added.
                        this.pQuant = this.pQuant + dquant - 2;
                    } else
                    {
                        int dquantIndex = this.myInputStream.popBits(2);
                        // VLC DQUANT: index 2 adds 1 to the quantizer.
                        this.pQuant += dquantValues[dquantIndex];
                    }
                    // Keeps the quantizer in 1..31: 30 plus 2 becomes 31.
                    if (this.pQuant > 31 || this.pQuant < 1)
                    {
                        this.pQuant = Math.max(1,
                                Math.min(31, this.pQuant));
                    }
                }

                // Vectors are read for inter modes and, in PB frames, for every coded macroblock.
                if (mbTypeCode == 0 || mbTypeCode == 1 || mbTypeCode == 2 || this.flagPBframesMode != 0)
                {
                    boolean fourMot;
                    byte lastBlockIdx;

                    // Mode 2 reads four vectors into indices 1-4; other modes read one into index
                    // 0.
                    if (mbTypeCode == 2)
                    {
                        fourMot = true;
                        lastBlockIdx = 4;
                    } else
                    {
                        fourMot = false;
                        lastBlockIdx = 0;
                    }

                    // Get motion vector(s): 0 if only 1 MV, 1-4 if 4 MVs
                    int blockIdx = fourMot ? 1 : 0;
                    // Each vector is coded as a difference to the median of neighbouring vectors.
                    for (; blockIdx <= lastBlockIdx; blockIdx++)
                    {
                        int mvdX; 
                        int mvdY; 
                        if (this.flagSyntaxBasedArithmetic != 0)
                        {
                            num_symbol = decodeArithSymbol(TableA.MVD);
                            mvdX = TableC.MVD[num_symbol];
                            num_symbol = decodeArithSymbol(TableA.MVD);
                            mvdY = TableC.MVD[num_symbol];
                        } else 
                        {
                            mvdX = readMvComponent();
                            mvdY = readMvComponent();
                        }

                        // Median predictors for the x and y components at this block index.
                        int predX = getMedianMv(countMBinGOB, countGOB,
                                blockIdx, 0);
                        int predY = getMedianMv(countMBinGOB, countGOB,
                                blockIdx, 1);

                        // Adds the predictor and wraps the result into the allowed range.
                        mvdX = wrapMv(mvdX, predX);
                        mvdY = wrapMv(mvdY, predY);

                        // Limited motion vector 
                        if (this.flagUnrestrictedMotionVector == 0)
                        {
                            // Four-vector blocks are 8 pixels wide, a single vector covers 16.
                            byte blockSize = (byte) (blockIdx != 0 ? 8 : 16);
                            int offs;
                            if (blockIdx != 0)
                            {
                                // Blocks at indices 2 and 4 lie 8 pixels to the right of the
                                // macroblock corner.
                                offs = ((blockIdx - 1) & 1) << 3;
                            } else 
                            {
                                offs = 0;
                            }
                            // The displaced block must lie inside the picture: in column 10 a 16
                            // pixel block with vector 4 reaches 160 + 2 = 162, beyond 176 - 16 =
                            // 160, which sets errorFlag.
                            if ((countMBinGOB << 4) + mvdX / 2 + offs < 0
                                    || (countMBinGOB << 4) + mvdX / 2 + offs > (this.num_MB_width
                                    << 4) - blockSize)
                            {
                                Logger.getInstance().println("DecoderVideoH263",
                                        "F1:" + ((countMBinGOB << 4) + mvdX
                                        / 2 + offs) + "<0 || " + ((countMBinGOB
                                        << 4) + mvdX / 2 + offs) + " > " + ((this.num_MB_width
                                        << 4) - blockSize));
                                this.errorFlag = 1;
                            }
                            if (blockIdx != 0)
                            {
                                // Blocks at indices 3 and 4 lie 8 rows below the macroblock
                                // corner.
                                offs = ((blockIdx - 1) & 2) << 2;
                            } else 
                            {
                                offs = 0;
                            }
                            // Same check vertically against 144 minus the block size.
                            if ((countGOB << 4) + mvdY / 2 + offs < 0
                                    || (countGOB << 4) + mvdY / 2 + offs > (this.num_MB_height
                                    << 4) - blockSize)
                            {
                                Logger.getInstance().println("DecoderVideoH263",
                                        " F2:" + ((countGOB << 4) + mvdY / 2
                                        + offs) + "<0 || " + ((countGOB << 4)
                                        + mvdY / 2 + offs) + " > " + ((this.num_MB_height
                                        << 4) - blockSize));
                                this.errorFlag = 1;
                            }
                        }
                        // Stored for median prediction of later vectors and for motion
                        // compensation of this macroblock.
                        this.mbMotion[0][blockIdx][countGOB + 1][countMBinGOB
                        + 1] = mvdX;
                        this.mbMotion[1][blockIdx][countGOB + 1][countMBinGOB
                        + 1] = mvdY;
                    }
                    if (this.flagPBframesMode != 0)
                    {
                        // MODB 1 and 2 carry a B vector delta; MODB 0 uses the scaled P vector
                        // alone.
                        if (mbTypeB == 1 || mbTypeB == 2)
                        {
                            // Get forward bvector for B-frame
                            if (this.flagSyntaxBasedArithmetic != 0)
                            {
                                num_symbol = decodeArithSymbol(TableA.MVD);
                                bMvdX = TableC.MVD[num_symbol];
                                num_symbol = decodeArithSymbol(TableA.MVD);
                                bMvdY = TableC.MVD[num_symbol];
                            } else 
                            {
                                bMvdX = readMvComponent();
                                bMvdY = readMvComponent();
                            }
                            // The B delta has no predictor, so only the range wrap applies.
                            bMvdX = wrapMv(bMvdX, 0);
                            bMvdY = wrapMv(bMvdY, 0);
                        } else
                        {
                            // Zero delta lets predictMacroblockBlock derive the backward vector
                            // from the P vector alone.
                            bMvdX = bMvdY = 0;
                        }
                    }
                }
                // An out of range vector stops this picture's parsing here and resynchronizes.
                if (this.errorFlag != 0)
                {
                    mbState = 2;
                    break;
                }
            }
            // Errors skip to the next outer pass, which searches for a start code.
            if (mbState == 2)
            {
                parsing = true;
                continue;
            }
            // Read back by the delayed reconstruction and by neighbour lookups of later
            // macroblocks.
            this.mbMode[countGOB + 1][countMBinGOB + 1] = mbTypeCode;
            // Outside PB frames, intra macroblocks get a zero vector so neighbours predict from 0.
            if ((mbTypeCode == 3 || mbTypeCode == 4) && this.flagPBframesMode == 0)
            {
                this.mbMotion[0][0][countGOB + 1][countMBinGOB + 1] =
                        this.mbMotion[1][0][countGOB + 1][countMBinGOB
                        + 1] = 0;
            }

            // 0: done, 1: repeat for the last macroblock, 2: error
            int blockState = 1;
            // Runs once per macroblock and once more after the last one, to reconstruct it.
            while (blockState == 1)
            {
                blockState = 0;
                // Take care of edge of picture
                int prevMbX;
                int prevMbY;
                // The previous macroblock is one column left, or the last column of the row above
                // when this one starts a row.
                if (countMBinGOB > 0)
                {
                    // Column 5 in row 2 gives prevMbX 64 and prevMbY 32.
                    prevMbX = (countMBinGOB - 1) * 16;
                    prevMbY = Math.max(countGOB * 16, 0);
                } else 
                {
                    // Column 0 in row 3 gives prevMbX 160 and prevMbY 32; Math.max keeps row 0
                    // from going negative.
                    prevMbX = this.frameWidth - 16;
                    prevMbY = Math.max((countGOB - 1) * 16, 0);
                }

                // The first macroblock has no predecessor to reconstruct.
                if (countMB > 0) // Reconstruct the previous macroblock
                {

                    // Mode of the previous macroblock from the grid, since mbTypeCode already
                    // holds the current one.
                    mbTypeCode = this.mbMode[prevMbY / 16 + 1][prevMbX / 16 + 1];

                    // The B picture is first predicted forward from the reference into frameBidir.
                    if (this.flagPBframesMode != 0)
                    {
                        predictMacroblock(prevMbX, prevMbY, 0,
                                prevBMvdX, prevBMvdY);
                    }

                    // Inter macroblocks are predicted into frameOut; intra blocks are written
                    // below without prediction.
                    if (mbTypeCode == 0 || mbTypeCode == 1 || mbTypeCode == 2)
                    {
                        predictMacroblock(prevMbX, prevMbY, 1, 0, 0);
                    }

                    // coeffs still holds the previous macroblock's coefficients, because the
                    // current macroblock's texture is read only after this pass.
                    for (int block = 0; block < this.blocksPerMacroblock; block++)
                    {
                        if (mbTypeCode != 3 && mbTypeCode != 4)
                        {
                            // Only blocks flagged in the previous pattern get a residual; the
                            // others keep the prediction as it is.
                            if (((1
                                    << (this.blocksPerMacroblock - 1 - block))
                                    & prevCbp) != 0)
                            {
                                if (this.floatIdct != 0)
                                {
                                    idctDouble(block);
                                } else 
                                {
                                    idctInteger(block);
                                }
                                // Adds the residual to the prediction already in frameOut.
                                writeBlock(block, prevMbX, prevMbY, 1);
                            }
                        } else 
                        {
                            if (this.floatIdct != 0)
                            {
                                idctDouble(block);
                            } else 
                            {
                                idctInteger(block);
                            }
                            // Intra blocks replace the pixels with the residual alone.
                            writeBlock(block, prevMbX, prevMbY, 0);
                        }
                    }

                    // Reconstruct the B blocks of the previous macroblock
                    if (this.flagPBframesMode != 0)
                    {
                        // B blocks 6-11 use the previous macroblock's B pattern and vector delta.
                        for (int block = 6; block < this.blocksPerMacroblock + 6; block++)
                        {
                            // Bidirectional averaging is skipped for a skipped P macroblock unless
                            // advanced prediction is on, leaving the forward prediction.
                            if (prevNotCoded == 0 || this.flagAdvancedPrediction != 0)
                            {
                                predictMacroblockBlock(block - 6, prevMbX, prevMbY, mbTypeCode, prevBMvdX, prevBMvdY);
                            }
                            // The B pattern uses the same bit order as the P pattern, taken modulo
                            // 6.
                            if ((1
                                    << (this.blocksPerMacroblock - 1
                                    - (block % 6))
                                    & prevBCbp) != 0)
                            {
                                if (this.floatIdct != 0)
                                {
                                    idctDouble(block);
                                } else 
                                {
                                    idctInteger(block);
                                }
                                // writeBlock always adds B residuals to the prediction in
                                // frameBidir.
                                writeBlock(block, prevMbX, prevMbY, 1);
                            }
                        }
                    }
                }

                // Decode texture only for coded macroblocks
                if (notCoded == 0)
                {
                    // Current macroblock's mode, restored because the reconstruction above
                    // overwrote mbTypeCode.
                    mbTypeCode = this.mbMode[countGOB + 1][countMBinGOB + 1];
                    // All six blocks are cleared, coded or not, so the later inverse DCT never
                    // sees stale values.
                    for (int block = 0; block < this.blocksPerMacroblock; block++)
                    {
                        clearBlock(block);
                        // Inter blocks start coefficient reading at scan position 0.
                        if (mbTypeCode != 3 && mbTypeCode != 4)
                        {
                            if (((1
                                    << (this.blocksPerMacroblock - 1
                                    - block)) & cbpAcc) != 0)
                            {
                                if (this.flagSyntaxBasedArithmetic == 0)
                                {
                                    readCoefficients(block, 1);
                                } else
                                {
                                    readCoefficientsArith(block, 1);
                                }
                            }
                        } else
                        {
                            // DC coeff. for intra blocks
                            if (this.flagSyntaxBasedArithmetic != 0)
                            {
                                // Intra DC through the arithmetic model; the VLC path reads 8
                                // plain bits.
                                int dcIndex = decodeArithSymbol(TableA.INTRADC);
                                this.coeffs[block][0] = TableC.INTRADC[dcIndex];
                            } else 
                            {
                                this.coeffs[block][0] = this.myInputStream.popBits(8);
                            }
                            // 128 is logged but decoding continues with it.
                            if (this.coeffs[block][0] == 128)
                            {
                                Logger.getInstance().println("DecoderVideoH263",
                                        "Illegal DC-coeff: 1000000");
                            }
                            // The code 255 stands for DC level 128.
                            if (this.coeffs[block][0] == 255)
                            {
                                this.coeffs[block][0] = 128;
                            }
                            // Scaling by 8 gives the dequantized DC: code 100 becomes 800, which
                            // the integer inverse DCT turns into a flat block of 100.
                            this.coeffs[block][0] *= 8;
                            // AC coefficients follow only for blocks flagged in the pattern, read
                            // from scan position 1.
                            if (((1
                                    << (this.blocksPerMacroblock - 1
                                    - block)) & cbpAcc) != 0)
                            {
                                if (this.flagSyntaxBasedArithmetic == 0)
                                {
                                    readCoefficients(block, 0);
                                } else
                                {
                                    readCoefficientsArith(block, 0);
                                }
                            }
                        }

                        // A coefficient error stops this macroblock and resynchronizes.
                        if (this.errorFlag != 0)
                        {
                            blockState = 2;
                            break;
                        }
                    }
                    // Leaves the block loop on error without advancing countMB.
                    if (blockState != 0)
                    {
                        break;
                    }

                    // Decode sub blocks for B-frame
                    if (this.flagPBframesMode != 0)
                    {
                        // B coefficients go into blocks 6-11, using the B pattern read with MODB.
                        for (int block = 6; block < this.blocksPerMacroblock + 6; block++)
                        {
                            clearBlock(block);
                            // Same bit order as the P pattern: block 6 is bit 5.
                            if (((1
                                    << (this.blocksPerMacroblock - 1
                                    - block % 6))
                                    & bCbp) != 0)
                            {
                                if (this.flagSyntaxBasedArithmetic
                                        == 0)
                                {
                                    readCoefficients(block, 1);
                                } else
                                {
                                    readCoefficientsArith(block, 1);
                                }
                            }
                            if (this.errorFlag != 0)
                            {
                                blockState = 2;
                                break;
                            }
                        }
                    }
                }

                // Current values become the previous ones for the delayed reconstruction in the
                // next pass.
                countMB++;
                prevCbp = cbpAcc;
                prevBCbp = bCbp;
                prevNotCoded = notCoded;
                prevBMvdX = bMvdX;
                prevBMvdY = bMvdY;

                // After macroblock 98 one extra pass reconstructs it with no new texture; the
                // following outer pass returns at the countMB check.
                if (countMB >= num_MB && lastMbSeen == false)
                {
                    // Marks the extra pass so no coefficients are read for a macroblock that does
                    // not exist.
                    notCoded = 1;
                    countMBinGOB = 0;
                    countGOB++;
                    lastMbSeen = true;

                    // Repeats the block loop for the extra pass.
                    blockState = 1;
                }

            }
            // Resynchronizes on the next outer pass.
            if (blockState == 2)
            {
                parsing = true;
            }
        }
    }

    /**
     * Reads the CBPY code.
     */
    private int readCbpy() throws IOException
    {
        // Peeks 6 bits and consumes only the length of the matched code.
        int result = 0;
        int code = this.myInputStream.topBits(6);
        // Peeks of 0 and 1 match no code: errorFlag is set and -1 returned.
        if (code < 2)
        {
            this.errorFlag = 1;
            result = -1;
        } else if (code >= 48)
        {
            // A peek of 48 or more starts with 11, a 2-bit code that yields 0.
            this.myInputStream.skipBits(2);
        } else
        {
            // TableB.CBPY holds value and code length per 6-bit peek.
            this.myInputStream.skipBits(TableB.CBPY[code][1]);
            result = TableB.CBPY[code][0];
        }
        return result;
    }

    /**
     * Reads the MCBPC code of a P picture; 255 means stuffing.
     */
    private int readMcbpcInter() throws IOException
    {
        int result = 0;
        // Peeks 9 bits; only the code length is consumed.
        int code = this.myInputStream.topBits(9);
        // 000000001 is stuffing, consumed whole and reported as 255.
        if (code == 1)
        {
            this.myInputStream.skipBits(9);
            result = 255;
        } else if (code == 0)
        {
            // Nine zero bits match no code; errorFlag is set and 0 returned.
            this.errorFlag = 1;
        } else if (code >= 256)
        {
            // A leading 1 is a one-bit code giving 0: inter mode with no chroma bits.
            this.myInputStream.skipBits(1);
        } else
        {
            // TableB.MCBPC_P holds value and code length per 9-bit peek.
            this.myInputStream.skipBits(TableB.MCBPC_P[code][1]);
            result = TableB.MCBPC_P[code][0];
        }
        return result;
    }

    /**
     * Reads the MCBPC code of an I picture; 255 means stuffing.
     */
    private int readMcbpcIntra() throws IOException
    {
        int result = 0;
        // Peeks 9 bits; stuffing is the same 9-bit code as in P pictures.
        int code = this.myInputStream.topBits(9);
        if (code == 1)
        {
            this.myInputStream.skipBits(9);
            result = 255;
        } else if (code < 8)
        {
            // Peeks 2 to 7 match no code.
            this.errorFlag = 1;
        } else
        {
            // The remaining intra codes are identified by their first 6 bits.
            code >>>= 3;
            // A leading 1 is a one-bit code giving 3: intra mode with no chroma bits.
            if (code >= 32)
            {
                this.myInputStream.skipBits(1);
                result = 3;
            } else
            {
                this.myInputStream.skipBits(TableB.MCBPC_I[code][1]);
                result = TableB.MCBPC_I[code][0];
            }
        }
        return result;
    }

    /**
     * Reads the MODB code of a PB-frame macroblock.
     */
    private int readMbTypeB() throws IOException
    {
        // Peeks 2 bits: 0x is a one-bit code (MODB 0), 10 gives 1 and 11 gives 2.
        int code = this.myInputStream.topBits(2);
        byte modb;
        if (code < 2)
        {
            modb = 0;
            this.myInputStream.skipBits(1);
        } else if (code == 2)
        {
            modb = 1;
            this.myInputStream.skipBits(2);
        } else
        {
            modb = 2;
            this.myInputStream.skipBits(2);
        }
        return modb;
    }

    /**
     * Reads one motion vector difference component.
     */
    private int readMvComponent() throws IOException
    {
        int result = 0;
        // A leading 1 is a one-bit code for difference 0.
        if (this.myInputStream.popBits(1) == 0)
        {
            // Peeks 12 bits and picks a table by the position of the first 1.
            int code = this.myInputStream.topBits(12);
            // Peeks 512..4095 index TableB.MVD_SHORT by their top 4 bits minus 2: 768 gives index
            // 1.
            if (code >= 512)
            {
                code = (code >>> 8) - 2;
                this.myInputStream.skipBits(TableB.MVD_SHORT[code][1]);
                result = TableB.MVD_SHORT[code][0];
            } else if (code >= 128)
            {
                // Peeks 128..511 index TableB.MVD_MEDIUM by their top 10 bits minus 32: 200 gives
                // index 18.
                code = (code >>> 2) - 32;
                this.myInputStream.skipBits(TableB.MVD_MEDIUM[code][1]);
                result = TableB.MVD_MEDIUM[code][0];
            } else
            {
                // Peeks 5..127 index TableB.MVD_LONG directly after subtracting 5; smaller peeks
                // match no code.
                code -= 5;
                if (code < 0)
                {
                    Logger.getInstance().println("H.263 Client",
                            "TMNMV: " + code + "<0 Invalid Motion Vector");
                    this.errorFlag = 1;
                } else
                {
                    this.myInputStream.skipBits(TableB.MVD_LONG[code][1]);
                    result = TableB.MVD_LONG[code][0];
                }
            }
        }
        return result;
    }

    /**
     * Reads one bit for the arithmetic decoder, removing stuffing bits.
     */
    private void readArithBit() throws IOException
    {
        // When a start code follows, zero bits are fed instead of reading, so the arithmetic
        // decoder never consumes a start code.
        if (this.myInputStream.topBits(17) != 1)
        {
            this.arithBit = this.myInputStream.popBits(1);
            // After more than 13 zeros in a row, a 0 restarts the count at 1, while a 1 is dropped
            // as a stuffing bit and the next bit is used.
            if (this.bitRunCount > 13)
            {
                if (this.arithBit == 0)
                {
                    this.bitRunCount = 1;
                } else
                {
                    this.arithBit = this.myInputStream.popBits(1);
                    // ~0 is -1 and ~1 is -2, so the count restarts below zero after a stuffing
                    // bit.
                    this.bitRunCount = ~this.arithBit;
                }
            } else if (this.arithBit == 0)
            {
                this.bitRunCount++;
            } else
            {
                this.bitRunCount = 0;
            }
        } else
        {
            this.arithBit = 0;
        }
    }

    /**
     * Writes a decoded 8x8 block into the output frame; blocks 6-11 go to
     * the B frame and are always added to the prediction.
     */
    private void writeBlock(int blockNum, int x, int y, int addPrediction)
    {
        // Blocks 0-5 go to frameOut; blocks 6-11 are the matching B blocks in frameBidir.
        boolean toOut = true;
        int coeffBlock = blockNum;
        if (blockNum >= 6)
        {
            toOut = false;
            addPrediction = 1;
            blockNum -= 6;
        }
        int plane;
        // Blocks 0-3 are luma; block 4 gives (4 & 1) + 1 = 1 (Cb) and block 5 gives 2 (Cr).
        if (blockNum < 4)
        {
            plane = 0;
        } else
        {
            plane = (blockNum & 1) + 1;
        }
        byte[] target;
        int pos;
        int stride;
        if (plane == 0)
        {
            if (toOut)
            {
                target = this.frameOut[0];
            } else
            {
                target = this.frameBidir[0];
            }
            // Block 1 is 8 columns right, block 2 is 8 rows down and block 3 both: block 3 at (16,
            // 32) starts at 176 * 40 + 24 = 7064.
            pos = this.frameWidth * (((blockNum & 2) << 2) + y) + x + ((blockNum & 1) << 3);
            stride = this.frameWidth;
        } else
        {
            // Chroma blocks cover the whole macroblock at half resolution.
            int chromaX = x >>> 1;
            int chromaY = y >>> 1;
            if (toOut)
            {
                target = this.frameOut[plane];
            } else
            {
                target = this.frameBidir[plane];
            }
            pos = this.chromaWidth * chromaY + chromaX;
            stride = this.chromaWidth;
        }
        // Adds the residual to the pixel already there: residual -20 on pixel 10 reads
        // clampTable[374], which is 0.
        if (addPrediction != 0)
        {
            int coeffIdx = 0;
            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    target[pos + col] = clampTable[this.coeffs[coeffBlock][coeffIdx++] + 384
                            + (target[pos + col] & 0xff)];
                }
                pos += stride;
            }
            return;
        }
        int coeffIdx = 0;
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                // Intra blocks take the residual alone: 100 reads clampTable[484], which is 100.
                target[pos + col] = clampTable[this.coeffs[coeffBlock][coeffIdx++] + 384];
            }
            pos += stride;
        }
    }

    /**
     * Reads the VLC coded transform coefficients of a block.
     * @param block block index
     * @param inter 0 when the DC coefficient was already read
     */
    private void readCoefficients(int block, int inter) throws IOException
    {
        // flagLastCoeff ends the loop after the coefficient marked last.
        this.flagLastCoeff = 0;
        int pos;
        // Intra blocks start at scan position 1 because the DC value was read separately.
        if (inter == 0)
        {
            pos = 1;
        } else
        {
            pos = 0;
        }
        while (this.flagLastCoeff == 0)
        {
            // Peeks 12 bits and consumes only the matched code's length.
            int code = this.myInputStream.topBits(12);
            int[] entry;
            if (code >= 512)
            {
                // Peeks of 512 or more index TCOEF_SHORT by their top 7 bits minus 16.
                entry = TableB.TCOEF_SHORT[(code >>> 5) - 16];
            } else if (code >= 128)
            {
                // Peeks 128..511 index TCOEF_MEDIUM by their top 10 bits minus 32.
                entry = TableB.TCOEF_MEDIUM[(code >>> 2) - 32];
            } else
            {
                // Peeks below 8 match no code; the block stops with errorFlag set.
                if (code < 8)
                {
                    Logger.getInstance().println("DecoderVideoH263",
                            "Invalid Huffman code in GetBlock()");
                    this.errorFlag = 1;
                    return;
                }
                entry = TableB.TCOEF_LONG[code - 8];
            }
            this.myInputStream.skipBits(entry[1]);
            // Table entries pack the last flag in bit 12, the run in bits 4-11 and the level in
            // bits 0-3.
            int run = entry[0] >>> 4 & 0xff;
            int level = entry[0] & 0xf;
            this.flagLastCoeff = entry[0] >>> 12 & 1;
            int negative;
            int absLevel;
            // This entry value marks the escape code, whose fields follow as fixed-length bits.
            if (entry[0] == 7167)
            {
                // Escape code
                this.flagLastCoeff = this.myInputStream.popBits(1);
                // Escaped last flag (1 bit), run (6 bits) and level (8 bits) follow the escape
                // code.
                run = this.myInputStream.popBits(6);
                pos += run;
                level = this.myInputStream.popBits(8);
                // The 8-bit level is two's complement: 250 means -6, magnitude 256 - 250.
                if (level >= 128)
                {
                    negative = 1;
                } else
                {
                    negative = 0;
                }
                if (negative == 1)
                {
                    absLevel = 256 - level;
                } else
                {
                    absLevel = level;
                }
            } else
            {
                pos += run;
                absLevel = level;
                // Non-escaped codes are followed by one sign bit, 1 for negative.
                negative = this.myInputStream.popBits(1);
            }
            // A run that passes position 63 is an error; the block stops with errorFlag set.
            if (pos >= 64)
            {
                Logger.getInstance().println("DecoderVideoH263",
                        "DCT coeff index (i) out of bounds");
                this.errorFlag = 1;
                break;
            }
            // Converts the scan position into the raster index inside the 8x8 block.
            byte zigzag = TableC.ZIGZAG[pos];
            int quant;
            // B blocks scale pQuant by the DBQUANT factor, shift right by 2 and clamp to 1..31.
            if (block >= 6)
            {
                quant = Math.max(1, Math.min(31, TableC.BQUANT_FACTOR[this.dbQuant] * this.pQuant >>> 2));
            } else
            {
                quant = this.pQuant;
            }
            // Odd quantizer: magnitude quant * (2 * level + 1), so quant 5 and level 2 give 25.
            if (quant % 2 == 1)
            {
                this.coeffs[block][zigzag] = negative == 1
                        ? -((absLevel * 2 + 1) * quant) : (absLevel * 2 + 1) * quant;
            } else
            {
                // Even quantizer subtracts 1: quant 4 and level 2 give 19.
                this.coeffs[block][zigzag] = negative == 1
                        ? -((absLevel * 2 + 1) * quant - 1) : (absLevel * 2 + 1) * quant - 1;
            }
            // The next run counts from the position after this coefficient.
            pos++;
        }
    }

    /**
     * Zeros all 64 coefficients of a block so positions absent from the stream enter the inverse
     * DCT as zero.
     */
    private void clearBlock(int block)
    {
        for (int i = 0; i < 64; i++)
        {
            this.coeffs[block][i] = 0;
        }
    }

    /**
     * Overlapped block motion compensation of one 8x8 luminance block.
     */
    private void overlappedBlockMotion(byte[] src, byte[] dst, int dstStride, int srcStride, int block,
            int blockWidth, int blockHeight, int x, int y, int srcOrigin)
    {
        int aboveCol = 0;
        int belowCol = 0;
        int rightCol = 0;
        int leftCol = 0;
        int aboveRow = 0;
        int belowRow = 0;
        int rightRow = 0;
        int leftRow = 0;
        byte aboveVec = 0;
        byte belowVec = 0;
        byte rightVec = 0;
        byte leftVec = 0;
        int[] mvX = new int[5];
        int[] mvY = new int[5];
        int[] mvXFull = new int[5];
        int[] mvYFull = new int[5];
        int[] mvXHalf = new int[5];
        int[] mvYHalf = new int[5];
        int[] prediction = new int[64];
        int[] srcPos = new int[5];
        // Grid indices carry the +1 border offset of mbMode and mbMotion.
        int mbCol = (x >> 4) + 1;
        int mbRow = (y >> 4) + 1;
        // Mode 2 has four vectors; 3 and 4 are intra, and the border holds 3.
        boolean fourMv = this.mbMode[mbRow][mbCol] == 2;
        boolean aboveFourMv = this.mbMode[mbRow - 1][mbCol] == 2;
        boolean aboveIntra = this.mbMode[mbRow - 1][mbCol] == 3 || this.mbMode[mbRow - 1][mbCol] == 4;
        boolean leftFourMv = this.mbMode[mbRow][mbCol - 1] == 2;
        boolean leftIntra = this.mbMode[mbRow][mbCol - 1] == 3 || this.mbMode[mbRow][mbCol - 1] == 4;
        boolean rightFourMv = this.mbMode[mbRow][mbCol + 1] == 2;
        boolean rightIntra = this.mbMode[mbRow][mbCol + 1] == 3 || this.mbMode[mbRow][mbCol + 1] == 4;
        // In PB frames no neighbour is treated as intra.
        if (this.flagPBframesMode != 0)
        {
            rightIntra = false;
            leftIntra = false;
            aboveIntra = false;
        }
        // Block 0 is top left: above and left come from neighbouring macroblocks, below and right
        // from blocks 2 and 1 of the same macroblock.
        if (block == 0)
        {
            // An intra neighbour is replaced by the block's own vector, index 1 or 0.
            if (aboveIntra)
            {
                aboveVec = (byte) (fourMv ? 1 : 0);
            } else
            {
                aboveVec = (byte) (aboveFourMv ? 3 : 0);
            }
            if (aboveIntra)
            {
                aboveRow = mbRow;
            } else
            {
                aboveRow = mbRow - 1;
            }
            aboveCol = mbCol;
            // Index 3 is block 2's vector when four vectors are used, otherwise the single vector.
            belowVec = (byte) (fourMv ? 3 : 0);
            belowRow = mbRow;
            belowCol = mbCol;
            if (leftIntra)
            {
                leftVec = (byte) (fourMv ? 1 : 0);
            } else
            {
                leftVec = (byte) (leftFourMv ? 2 : 0);
            }
            leftRow = mbRow;
            if (leftIntra)
            {
                leftCol = mbCol;
            } else
            {
                leftCol = mbCol - 1;
            }
            // Index 2 is block 1's vector, the right neighbour inside the macroblock.
            rightVec = (byte) (fourMv ? 2 : 0);
            rightRow = mbRow;
            rightCol = mbCol;
            // In the top macroblock row the own vector replaces the one from above.
            if (mbRow == 1)
            {
                aboveRow = mbRow;
                aboveVec = (byte) (fourMv ? 1 : 0);
            }
            // In the first column the own vector replaces the left neighbour's.
            if (mbCol == 1)
            {
                leftCol = mbCol;
                leftVec = (byte) (fourMv ? 1 : 0);
            }
        } else if (block == 1)
        {
            if (aboveIntra)
            {
                aboveVec = (byte) (fourMv ? 2 : 0);
            } else
            {
                aboveVec = (byte) (aboveFourMv ? 4 : 0);
            }
            if (aboveIntra)
            {
                aboveRow = mbRow;
            } else
            {
                aboveRow = mbRow - 1;
            }
            aboveCol = mbCol;
            // Block 1's lower half uses block 3's vector, index 4.
            belowVec = (byte) (fourMv ? 4 : 0);
            belowRow = mbRow;
            belowCol = mbCol;
            // Block 1's left neighbour is block 0 of the same macroblock.
            leftVec = (byte) (fourMv ? 1 : 0);
            leftRow = mbRow;
            leftCol = mbCol;
            if (rightIntra)
            {
                rightVec = (byte) (fourMv ? 2 : 0);
            } else
            {
                rightVec = (byte) (rightFourMv ? 1 : 0);
            }
            rightRow = mbRow;
            if (rightIntra)
            {
                rightCol = mbCol;
            } else
            {
                rightCol = mbCol + 1;
            }
            if (mbRow == 1)
            {
                aboveRow = mbRow;
                aboveVec = (byte) (fourMv ? 2 : 0);
            }
            // In the last column the own vector replaces the right neighbour's.
            if (mbCol == this.num_MB_width)
            {
                rightCol = mbCol;
                rightVec = (byte) (fourMv ? 2 : 0);
            }
        } else if (block == 2)
        {
            // Block 2 takes above from block 0 and below from its own vector, since the macroblock
            // below is not decoded yet.
            aboveVec = (byte) (fourMv ? 1 : 0);
            aboveRow = mbRow;
            aboveCol = mbCol;
            belowVec = (byte) (fourMv ? 3 : 0);
            belowRow = mbRow;
            belowCol = mbCol;
            if (leftIntra)
            {
                leftVec = (byte) (fourMv ? 3 : 0);
            } else
            {
                leftVec = (byte) (leftFourMv ? 4 : 0);
            }
            leftRow = mbRow;
            if (leftIntra)
            {
                leftCol = mbCol;
            } else
            {
                leftCol = mbCol - 1;
            }
            rightVec = (byte) (fourMv ? 4 : 0);
            rightRow = mbRow;
            rightCol = mbCol;
            if (mbCol == 1)
            {
                leftCol = mbCol;
                leftVec = (byte) (fourMv ? 3 : 0);
            }
        } else if (block == 3)
        {
            // Block 3 takes above from block 1, left from block 2 and below from itself.
            aboveVec = (byte) (fourMv ? 2 : 0);
            aboveRow = mbRow;
            aboveCol = mbCol;
            belowVec = (byte) (fourMv ? 4 : 0);
            belowRow = mbRow;
            belowCol = mbCol;
            leftVec = (byte) (fourMv ? 3 : 0);
            leftRow = mbRow;
            leftCol = mbCol;
            if (rightIntra)
            {
                rightVec = (byte) (fourMv ? 4 : 0);
            } else
            {
                rightVec = (byte) (rightFourMv ? 3 : 0);
            }
            rightRow = mbRow;
            if (rightIntra)
            {
                rightCol = mbCol;
            } else
            {
                rightCol = mbCol + 1;
            }
            if (mbCol == this.num_MB_width)
            {
                rightCol = mbCol;
                rightVec = (byte) (fourMv ? 4 : 0);
            }
        }
        // Index 0 is the block's own vector, then above, below, right and left.
        mvX[0] = this.mbMotion[0][fourMv ? block + 1 : 0][mbRow][mbCol];
        mvY[0] = this.mbMotion[1][fourMv ? block + 1 : 0][mbRow][mbCol];
        mvX[1] = this.mbMotion[0][aboveVec][aboveRow][aboveCol];
        mvY[1] = this.mbMotion[1][aboveVec][aboveRow][aboveCol];
        mvX[2] = this.mbMotion[0][belowVec][belowRow][belowCol];
        mvY[2] = this.mbMotion[1][belowVec][belowRow][belowCol];
        mvX[3] = this.mbMotion[0][rightVec][rightRow][rightCol];
        mvY[3] = this.mbMotion[1][rightVec][rightRow][rightCol];
        mvX[4] = this.mbMotion[0][leftVec][leftRow][leftCol];
        mvY[4] = this.mbMotion[1][leftVec][leftRow][leftCol];
        // Splits half-pixel vectors into a whole pixel part and a half flag; the arithmetic shift
        // floors, so -3 gives -2 and half flag 1.
        for (int i = 0; i < 5; i++)
        {
            mvXFull[i] = mvX[i] >> 1;
            mvXHalf[i] = mvX[i] & 1;
            mvYFull[i] = mvY[i] >> 1;
            mvYHalf[i] = mvY[i] & 1;
            // Source index of the displaced block's top left pixel, including the padded origin.
            srcPos[i] = (mvYFull[i] + y) * srcStride + srcOrigin + x + mvXFull[i];
        }
        int dstPos = dstStride * y + x;
        // The branch for each vector is chosen by its two half-pixel flags.
        if (mvXHalf[0] == 0 && mvYHalf[0] == 0)
        {
            Elaboration.weightedCopy(src, prediction, 8, srcStride, 0, 0, 0, 8, 0, 8, srcPos[0], 0);
        } else if (mvXHalf[0] == 0 && mvYHalf[0] != 0)
        {
            Elaboration.weightedVerticalAverage(src, prediction, 8, srcStride, 0, 0, 0, 8, 0, 8, srcPos[0], 0);
        } else if (mvXHalf[0] != 0 && mvYHalf[0] == 0)
        {
            Elaboration.weightedHorizontalAverage(src, prediction, 8, srcStride, 0, 0, 0, 8, 0, 8, srcPos[0], 0);
        } else
        {
            Elaboration.weightedFourAverage(src, prediction, 8, srcStride, 0, 0, 0, 8, 0, 8, srcPos[0], 0);
        }
        // The above vector covers rows 0-3 of the prediction.
        if (mvXHalf[1] == 0 && mvYHalf[1] == 0)
        {
            Elaboration.weightedCopy(src, prediction, 8, srcStride, 1, 1, 0, 8, 0, 4, srcPos[1], 0);
        } else if (mvXHalf[1] == 0 && mvYHalf[1] != 0)
        {
            Elaboration.weightedVerticalAverage(src, prediction, 8, srcStride, 1, 1, 0, 8, 0, 4, srcPos[1], 0);
        } else if (mvXHalf[1] != 0 && mvYHalf[1] == 0)
        {
            Elaboration.weightedHorizontalAverage(src, prediction, 8, srcStride, 1, 1, 0, 8, 0, 4, srcPos[1], 0);
        } else
        {
            Elaboration.weightedFourAverage(src, prediction, 8, srcStride, 1, 1, 0, 8, 0, 4, srcPos[1], 0);
        }
        if (mvXHalf[2] == 0 && mvYHalf[2] == 0)
        {
            // The below vector covers rows 4-7, so source and prediction start 4 rows down (32
            // entries in the 8-wide prediction).
            Elaboration.weightedCopy(src, prediction, 8, srcStride, 1, 2, 0, 8, 4, 8, srcPos[2] + (srcStride << 2), 32);
        } else if (mvXHalf[2] == 0 && mvYHalf[2] != 0)
        {
            Elaboration.weightedVerticalAverage(src, prediction, 8, srcStride, 1, 2, 0, 8, 4, 8, srcPos[2] + (srcStride << 2), 32);
        } else if (mvXHalf[2] != 0 && mvYHalf[2] == 0)
        {
            Elaboration.weightedHorizontalAverage(src, prediction, 8, srcStride, 1, 2, 0, 8, 4, 8, srcPos[2] + (srcStride << 2), 32);
        } else
        {
            Elaboration.weightedFourAverage(src, prediction, 8, srcStride, 1, 2, 0, 8, 4, 8, srcPos[2] + (srcStride << 2), 32);
        }
        // The right vector covers columns 4-7.
        if (mvXHalf[3] == 0 && mvYHalf[3] == 0)
        {
            Elaboration.weightedCopy(src, prediction, 8, srcStride, 1, 3, 4, 8, 0, 8, srcPos[3], 0);
        } else if (mvXHalf[3] == 0 && mvYHalf[3] != 0)
        {
            Elaboration.weightedVerticalAverage(src, prediction, 8, srcStride, 1, 3, 4, 8, 0, 8, srcPos[3], 0);
        } else if (mvXHalf[3] != 0 && mvYHalf[3] == 0)
        {
            Elaboration.weightedHorizontalAverage(src, prediction, 8, srcStride, 1, 3, 4, 8, 0, 8, srcPos[3], 0);
        } else
        {
            Elaboration.weightedFourAverage(src, prediction, 8, srcStride, 1, 3, 4, 8, 0, 8, srcPos[3], 0);
        }
        // The left vector covers columns 0-3.
        if (mvXHalf[4] == 0 && mvYHalf[4] == 0)
        {
            Elaboration.weightedCopy(src, prediction, 8, srcStride, 1, 4, 0, 4, 0, 8, srcPos[4], 0);
        } else if (mvXHalf[4] == 0 && mvYHalf[4] != 0)
        {
            Elaboration.weightedVerticalAverage(src, prediction, 8, srcStride, 1, 4, 0, 4, 0, 8, srcPos[4], 0);
        } else if (mvXHalf[4] != 0 && mvYHalf[4] == 0)
        {
            Elaboration.weightedHorizontalAverage(src, prediction, 8, srcStride, 1, 4, 0, 4, 0, 8, srcPos[4], 0);
        } else
        {
            Elaboration.weightedFourAverage(src, prediction, 8, srcStride, 1, 4, 0, 4, 0, 8, srcPos[4], 0);
        }
        int predPos = 0;
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                // Adds 4 and divides by 8 with rounding: an accumulated 803 becomes 100.
                dst[dstPos + col] = (byte) (prediction[predPos + col] + 4 >>> 3);
            }
            dstPos += dstStride;
            predPos += 8;
        }
    }

    /**
     * Decodes a TCOEF table entry into its sign, run and level.
     */
    private ColorY decodeTcoef(int entry) throws IOException
    {
        // Unpacks a TCOEF entry with the same bit layout as the VLC tables; the sign comes from a
        // separate symbol.
        ColorY coeff = new ColorY();
        this.flagLastCoeff = entry >>> 12 & 1;
        coeff.run = entry >>> 4 & 0xff;
        coeff.level = entry & 0xf;
        int signIndex = decodeArithSymbol(TableA.SIGN);
        coeff.sign = TableC.SIGN[signIndex];
        return coeff;
    }

    /**
     * Integer inverse DCT of a block: rows then columns.
     */
    private void idctInteger(int block)
    {
        // Rows first, then columns, in place in coeffs.
        for (int row = 0; row < 8; row++)
        {
            idctRow(block, row * 8);
        }
        // The column pass undoes the row pass's extra precision and clamps through limit9bit.
        for (int col = 0; col < 8; col++)
        {
            idctColumn(block, col);
        }
    }

    /**
     * Floating point inverse DCT of a block.
     */
    private void idctDouble(int block)
    {
        // Row results are kept unrounded in temp before the column pass.
        double[] temp = new double[64];
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                double sum = 0.0;
                for (int k = 0; k < 8; k++)
                {
                    // Each output is the sum of the coefficients weighted by the basis table.
                    sum += idctCos[k][col] * this.coeffs[block][row * 8 + k];
                }
                temp[row * 8 + col] = sum;
            }
        }
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                double sum = 0.0;
                for (int k = 0; k < 8; k++)
                {
                    sum += idctCos[k][row] * temp[k * 8 + col];
                }
                // Adds 0.5 and truncates, so 2.6 becomes 3.
                int value = (int) (0.5 + sum);
                // Same -256..255 range as limit9bit.
                if (value < -256)
                {
                    value = -256;
                } else if (value > 255)
                {
                    value = 255;
                }
                this.coeffs[block][row * 8 + col] = value;
            }
        }
    }

    /**
     * Reads the arithmetic coded transform coefficients of a block.
     * @param block block index
     * @param inter 0 when the DC coefficient was already read
     */
    private void readCoefficientsArith(int block, int inter) throws IOException
    {
        // Counts coefficients read so far, which selects the probability model.
        int count = 0;
        this.flagLastCoeff = 0;
        int pos;
        // Intra blocks start at scan position 1 after the separately read DC value.
        if (inter == 0)
        {
            pos = 1;
        } else
        {
            pos = 0;
        }
        while (this.flagLastCoeff == 0)
        {
            count++;
            // The second argument selects the intra models when the block is intra.
            int index = decodeTcoefIndex(count, inter == 1 ? 0 : 1);
            ColorY coeff;
            // Index 102 is the escape symbol, whose last, run and level follow as separate
            // symbols.
            if (index == 102)
            {
                coeff = decodeEscapeTcoef(inter == 1 ? 0 : 1);
            } else
            {
                int entry = TableC.TCOEF[index];
                coeff = decodeTcoef(entry);
            }
            // Run and position checks match readCoefficients.
            pos += coeff.run;
            if (pos >= 64)
            {
                Logger.getInstance().println("DecoderVideoH263",
                        "DCT coeff index (i) out of bounds");
                this.errorFlag = 1;
                break;
            }
            // The position is advanced past this coefficient before the next run is added.
            byte zigzag = TableC.ZIGZAG[pos];
            pos++;
            int quant;
            // Same quantizer rule as readCoefficients: B blocks use the DBQUANT-scaled value.
            if (block >= 6)
            {
                quant = Math.max(1, Math.min(31, TableC.BQUANT_FACTOR[this.dbQuant] * this.pQuant >>> 2));
            } else
            {
                quant = this.pQuant;
            }
            // Odd quantizer uses quant * (2 * level + 1); even subtracts 1.
            if (quant % 2 == 1)
            {
                this.coeffs[block][zigzag] = coeff.sign != 0
                        ? -((coeff.level * 2 + 1) * quant) : (coeff.level * 2 + 1) * quant;
                continue;
            }
            this.coeffs[block][zigzag] = coeff.sign != 0
                    ? -((coeff.level * 2 + 1) * quant - 1) : (coeff.level * 2 + 1) * quant - 1;
        }
    }

    /**
     * Column pass of the integer inverse DCT.
     */
    private void idctColumn(int block, int col)
    {
        // Reads the column's seven AC entries at stride 8.
        int x1 = this.coeffs[block][col + 32] << 8;
        int x2 = this.coeffs[block][col + 48];
        int x3 = this.coeffs[block][col + 16];
        int x4 = this.coeffs[block][col + 8];
        int x5 = this.coeffs[block][col + 56];
        int x6 = this.coeffs[block][col + 40];
        int x7 = this.coeffs[block][col + 24];
        // A column with only the DC term gives the same value in all 8 rows.
        if ((x1 | x2 | x3 | x4 | x5 | x6 | x7) == 0)
        {
            // Adds 32 and shifts by 6: a row pass value of 6400 becomes 100.
            int dc = limit9bit(this.coeffs[block][col] + 32 >> 6);
            for (int i = 0; i < 8; i++)
            {
                this.coeffs[block][col + i * 8] = dc;
            }
        } else
        {
            // 8192 is half of 2^14, which rounds the final shift by 14.
            int x0 = (this.coeffs[block][col] << 8) + 8192;
            int x8 = (x4 + x5) * 565 + 4;
            x4 = x4 * 2276 + x8 >> 3;
            x5 = x8 - x5 * 3406 >> 3;
            x8 = (x6 + x7) * 2408 + 4;
            x6 = x8 - x6 * 799 >> 3;
            x7 = x8 - x7 * 4017 >> 3;
            x8 = x0 + x1;
            x0 -= x1;
            x1 = (x3 + x2) * 1108 + 4;
            x2 = x1 - x2 * 3784 >> 3;
            x3 = x3 * 1568 + x1 >> 3;
            x1 = x4 + x6;
            x4 -= x6;
            x6 = x5 + x7;
            x5 -= x7;
            x7 = x8 + x3;
            x8 -= x3;
            x3 = x0 + x2;
            x0 -= x2;
            x2 = (x4 + x5) * 181 + 128 >> 8;
            x4 = (x4 - x5) * 181 + 128 >> 8;
            // Each result is shifted down by 14 and clamped to -256..255.
            this.coeffs[block][col] = limit9bit(x7 + x1 >> 14);
            this.coeffs[block][col + 8] = limit9bit(x3 + x2 >> 14);
            this.coeffs[block][col + 16] = limit9bit(x0 + x4 >> 14);
            this.coeffs[block][col + 24] = limit9bit(x8 + x6 >> 14);
            this.coeffs[block][col + 32] = limit9bit(x8 - x6 >> 14);
            this.coeffs[block][col + 40] = limit9bit(x0 - x4 >> 14);
            this.coeffs[block][col + 48] = limit9bit(x3 - x2 >> 14);
            this.coeffs[block][col + 56] = limit9bit(x7 - x1 >> 14);
        }
    }

    /**
     * Row pass of the integer inverse DCT.
     */
    private void idctRow(int block, int offset)
    {
        // Reads the row's seven AC entries.
        int x1 = this.coeffs[block][offset + 4] << 11;
        int x2 = this.coeffs[block][offset + 6];
        int x3 = this.coeffs[block][offset + 2];
        int x4 = this.coeffs[block][offset + 1];
        int x5 = this.coeffs[block][offset + 7];
        int x6 = this.coeffs[block][offset + 5];
        int x7 = this.coeffs[block][offset + 3];
        // A row with only the DC term fills all 8 entries with DC * 8.
        if ((x1 | x2 | x3 | x4 | x5 | x6 | x7) == 0)
        {
            // Keeps 3 extra bits of precision for the column pass: DC 800 becomes 6400.
            int dc = this.coeffs[block][offset] << 3;
            for (int i = 0; i < 8; i++)
            {
                this.coeffs[block][offset + i] = dc;
            }
        } else
        {
            // 128 rounds the final shift by 8.
            int x0 = (this.coeffs[block][offset] << 11) + 128;
            int x8 = (x4 + x5) * 565;
            x4 = x8 + x4 * 2276;
            x5 = x8 - x5 * 3406;
            x8 = (x6 + x7) * 2408;
            x6 = x8 - x6 * 799;
            x7 = x8 - x7 * 4017;
            x8 = x0 + x1;
            x0 -= x1;
            x1 = (x3 + x2) * 1108;
            x2 = x1 - x2 * 3784;
            x3 = x1 + x3 * 1568;
            x1 = x4 + x6;
            x4 -= x6;
            x6 = x5 + x7;
            x5 -= x7;
            x7 = x8 + x3;
            x8 -= x3;
            x3 = x0 + x2;
            x0 -= x2;
            x2 = (x4 + x5) * 181 + 128 >> 8;
            x4 = (x4 - x5) * 181 + 128 >> 8;
            // Outputs keep the extra precision that the column pass removes.
            this.coeffs[block][offset] = x7 + x1 >> 8;
            this.coeffs[block][offset + 1] = x3 + x2 >> 8;
            this.coeffs[block][offset + 2] = x0 + x4 >> 8;
            this.coeffs[block][offset + 3] = x8 + x6 >> 8;
            this.coeffs[block][offset + 4] = x8 - x6 >> 8;
            this.coeffs[block][offset + 5] = x0 - x4 >> 8;
            this.coeffs[block][offset + 6] = x3 - x2 >> 8;
            this.coeffs[block][offset + 7] = x7 - x1 >> 8;
        }
    }

    /**
     * Adds the predictor to a motion vector difference and wraps the result
     * into the allowed range.
     */
    private int wrapMv(int mvd, int pred)
    {
        // Table values above 31 mean negative: 60 becomes -4.
        if (mvd > 31)
        {
            mvd -= 64;
        }
        // Adds the predictor to form the absolute vector.
        mvd += pred;
        // Default range wraps into -32..31 half pixels: predictor 30 plus 5 gives 35, wrapped to
        // -29.
        if (this.flagDefaultMotionVectorRange)
        {
            if (mvd > 31)
            {
                mvd -= 64;
            }
            if (mvd < -32)
            {
                mvd += 64;
            }
        } else
        {
            // Unrestricted mode wraps only past ±63 and only for predictors beyond ±31.
            if (pred < -31 && mvd < -63)
            {
                mvd += 64;
            }
            if (pred > 32 && mvd > 63)
            {
                mvd -= 64;
            }
        }
        return mvd;
    }

    /**
     * Fills the static idctCos table used by idctDouble.
     */
    private static void createDctTable()
    {
        for (int i = 0; i < 8; i++)
        {
            double scale;
            // Row 0 uses the scale sqrt(1/8), all other rows 0.5.
            if (i == 0)
            {
                scale = Math.sqrt(0.125);
            } else
            {
                scale = 0.5;
            }
            for (int j = 0; j < 8; j++)
            {
                idctCos[i][j] = Math.cos(0.39269908169872414 * i * (j + 0.5)) * scale;
            }
        }
    }

    /**
     * Rebuilds the static table on each connect.
     */
    private static void createClampTable()
    {
        // Index value + 384 covers values -384..639.
        clampTable = new byte[1024];
        int offset = 384;
        for (int value = -384; value < 640; value++)
        {
            // Saturates to 0..255: -5 maps to 0, 300 to 255.
            clampTable[offset + value] = (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
        }
    }

    /**
     * Builds the static tables for convertYccToRgb.
     */
    private static void createYuvTables()
    {
        int crRed = 104597;
        int cbBlue = 132201;
        int cbGreen = 25675;
        int crGreen = 53279;
        crRedTable = new int[256];
        cbBlueTable = new int[256];
        cbGreenTable = new int[256];
        crGreenTable = new int[256];
        yTable = new int[256];
        for (int i = 0; i < 256; i++)
        {
            // Chroma is centred at 128 and luma offset by 16 before multiplication.
            crRedTable[i] = (i - 128) * crRed;
            cbBlueTable[i] = (i - 128) * cbBlue;
            cbGreenTable[i] = (i - 128) * cbGreen;
            crGreenTable[i] = (i - 128) * crGreen;
            yTable[i] = 76309 * (i - 16);
        }
    }

    /**
     * Converts a YCC frame into packed pixels.
     */
    private void convertYccToRgb(byte[][] planes, int[] rgb)
    {
        // Output starts at the last row and moves backwards, so the picture is stored bottom up;
        // each row of 176 pixels takes 176 * 3 / 4 = 132 ints.
        int outPos = this.frameWidth * this.frameHeight * 3 / 4 - this.frameWidth * 3 / 4;
        // The second output row of each pass sits one row before the first.
        int nextOutPos = outPos - this.frameWidth * 3 / 4;
        int lumaPos = 0;
        int cbPos = 0;
        int crPos = 0;
        // Two luma rows are converted per pass, sharing one row of chroma samples.
        int nextLumaPos = lumaPos + this.frameWidth;
        for (int y = 0; y < this.frameHeight; y += 2)
        {
            // Each step converts 4 x 2 pixels, with each chroma sample covering two pixels across.
            for (int x = 0; x < this.frameWidth; x += 4)
            {
                int cb = planes[1][cbPos++] & 0xff;
                int cr = planes[2][crPos++] & 0xff;
                int red1 = crRedTable[cr];
                int greenCb1 = cbGreenTable[cb];
                int greenCr1 = crGreenTable[cr];
                int blue1 = cbBlueTable[cb];
                cb = planes[1][cbPos++] & 0xff;
                cr = planes[1][crPos++] & 0xff;
                int red2 = crRedTable[cr];
                int greenCb2 = cbGreenTable[cb];
                int greenCr2 = crGreenTable[cr];
                int blue2 = cbBlueTable[cb];
                // Four pixels of the upper luma row.
                int luma0 = yTable[planes[0][lumaPos++] & 0xff];
                int luma1 = yTable[planes[0][lumaPos++] & 0xff];
                int luma2 = yTable[planes[0][lumaPos++] & 0xff];
                int luma3 = yTable[planes[0][lumaPos++] & 0xff];
                int nextLuma0 = yTable[planes[0][nextLumaPos++] & 0xff];
                int nextLuma1 = yTable[planes[0][nextLumaPos++] & 0xff];
                int nextLuma2 = yTable[planes[0][nextLumaPos++] & 0xff];
                int nextLuma3 = yTable[planes[0][nextLumaPos++] & 0xff];
                // Twelve bytes for four pixels are packed into three ints, the lowest byte first.
                int packed = clampTable[luma0 + blue1 >>> 16] | clampTable[luma0 - greenCb1 - greenCr1 >>> 16] << 8
                        | clampTable[luma0 + red1 >> 16] << 16 | clampTable[luma1 + blue1 >>> 16] << 24;
                rgb[outPos++] = packed;
                packed = clampTable[luma1 - greenCb1 - greenCr1 >>> 16] | clampTable[luma1 + red1 >>> 16] << 8
                        | clampTable[luma2 + blue2 >>> 16] << 16 | clampTable[luma2 - greenCb2 - greenCr2 >>> 16] << 24;
                rgb[outPos++] = packed;
                packed = clampTable[luma2 + red2 >>> 16] | clampTable[luma3 + blue2 >>> 16] << 8
                        | clampTable[luma3 - greenCb2 - greenCr2 >>> 16] << 16 | clampTable[luma3 + red2 >>> 16] << 24;
                rgb[outPos++] = packed;
                packed = clampTable[nextLuma0 + blue1 >>> 16] | clampTable[nextLuma0 - greenCb1 - greenCr1 >>> 16] << 8
                        | clampTable[nextLuma0 + red1 >>> 16] << 16 | clampTable[nextLuma1 + blue1 >>> 16] << 24;
                // The same chroma values serve the lower luma row.
                rgb[nextOutPos++] = packed;
                packed = clampTable[nextLuma1 - greenCb1 - greenCr1 >>> 16] | clampTable[nextLuma1 + red1 >>> 16] << 8
                        | clampTable[nextLuma2 + blue2 >>> 16] << 16
                        | clampTable[nextLuma2 - greenCb2 - greenCr2 >>> 16] << 24;
                rgb[nextOutPos++] = packed;
                packed = clampTable[nextLuma2 + red2 >>> 16] | clampTable[nextLuma3 + blue2 >>> 16] << 8
                        | clampTable[nextLuma3 - greenCb2 - greenCr2 >>> 16] << 16
                        | clampTable[nextLuma3 + red2 >>> 16] << 24;
                rgb[nextOutPos++] = packed;
            }
            // Each pass advances 132 ints; subtracting 176 * 9 / 4 = 396 moves back by three rows
            // of 132 ints, two rows above the pass's start.
            outPos -= this.frameWidth * 9 >>> 2;
            nextOutPos -= this.frameWidth * 9 >>> 2;
            // Both luma indices skip the row already handled by the other index.
            lumaPos += this.frameWidth;
            nextLumaPos += this.frameWidth;
        }
    }

    /**
     * Motion compensated prediction of a macroblock.
     * @param forward non zero for the P frame, 0 for the B frame
     */
    private void predictMacroblock(int x, int y, int forward, int bMvdX, int bMvdY)
    {
        // Origins and reference planes are chosen once for all three planes.
        int[] origins = new int[3];
        byte[][] refPlanes = new byte[3][];
        int mbCol = x / 16 + 1;
        int mbRow = y / 16 + 1;
        int dstStride = this.frameWidth;
        int srcStride;
        // Unrestricted or advanced prediction reads from the padded planes with stride 240.
        if (this.flagUnrestrictedMotionVector != 0)
        {
            srcStride = this.frameWidth + 64;
            refPlanes[0] = this.paddedPlanes[0];
            origins[0] = this.paddedOffsets[0];
            refPlanes[1] = this.paddedPlanes[1];
            origins[1] = this.paddedOffsets[1];
            refPlanes[2] = this.paddedPlanes[2];
            origins[2] = this.paddedOffsets[2];
        } else
        {
            // Otherwise prediction reads straight from the previous picture with origin 0.
            srcStride = this.frameWidth;
            refPlanes[0] = this.framePrev[0];
            refPlanes[1] = this.framePrev[1];
            refPlanes[2] = this.framePrev[2];
            origins[2] = 0;
            origins[1] = 0;
            origins[0] = 0;
        }
        // Mode 2 means four vectors.
        int mode = this.mbMode[mbRow][mbCol];
        // Non-zero forward predicts the P picture into frameOut; zero predicts the B picture into
        // frameBidir.
        if (forward != 0)
        {
            // Advanced prediction predicts each 8x8 luma block with overlapped motion
            // compensation.
            if (this.flagAdvancedPrediction != 0)
            {
                byte blockWidth = 8;
                byte blockHeight = 8;
                // Block 1 is 8 columns right, block 2 is 8 rows down, block 3 both.
                for (int block = 0; block < 4; block++)
                {
                    int blockX = x + ((block & 1) << 3);
                    int blockY = y + ((block & 2) << 2);
                    overlappedBlockMotion(refPlanes[0], this.frameOut[0], dstStride, srcStride, block,
                            blockWidth, blockHeight, blockX, blockY, origins[0]);
                }
                int mvX;
                int mvY;
                // With four vectors the chroma vector comes from the sum of all four.
                if (mode == 2)
                {
                    int sum = this.mbMotion[0][1][mbRow][mbCol] + this.mbMotion[0][2][mbRow][mbCol]
                            + this.mbMotion[0][3][mbRow][mbCol] + this.mbMotion[0][4][mbRow][mbCol];
                    // Chroma vector from the sum: whole multiples of 16 give 2 each and the
                    // remainder is mapped through TableC.CHROMA_ROUNDING, sign applied afterwards.
                    mvX = sign(sum) * (TableC.CHROMA_ROUNDING[Math.abs(sum) % 16] + Math.abs(sum) / 16 * 2);
                    sum = this.mbMotion[1][1][mbRow][mbCol] + this.mbMotion[1][2][mbRow][mbCol]
                            + this.mbMotion[1][3][mbRow][mbCol] + this.mbMotion[1][4][mbRow][mbCol];
                    mvY = sign(sum) * (TableC.CHROMA_ROUNDING[Math.abs(sum) % 16] + Math.abs(sum) / 16 * 2);
                } else
                {
                    // With one vector, chroma uses half of it.
                    mvX = this.mbMotion[0][0][mbRow][mbCol];
                    mvY = this.mbMotion[1][0][mbRow][mbCol];
                    // Halving keeps a half-pixel step when the value is not a multiple of 4: 8
                    // gives 4, 6 gives 3.
                    if (mvX % 4 == 0)
                    {
                        mvX >>= 1;
                    } else
                    {
                        mvX = mvX >> 1 | 1;
                    }
                    if (mvY % 4 == 0)
                    {
                        mvY >>= 1;
                    } else
                    {
                        mvY = mvY >> 1 | 1;
                    }
                }
                // Chroma is half size, so strides and positions are halved.
                dstStride >>= 1;
                int chromaX = x >> 1;
                srcStride >>= 1;
                int chromaY = y >> 1;
                Elaboration.predictBlock(refPlanes[1], this.frameOut[1], dstStride, srcStride, blockWidth,
                        blockHeight, chromaX, chromaY, mvX, mvY, 1, origins[1]);
                Elaboration.predictBlock(refPlanes[2], this.frameOut[2], dstStride, srcStride, blockWidth,
                        blockHeight, chromaX, chromaY, mvX, mvY, 2, origins[2]);
                return;
            }
            // Without advanced prediction the whole 16x16 luma block uses the single vector.
            int width = 16;
            int height = 16;
            int mvX = this.mbMotion[0][0][mbRow][mbCol];
            int mvY = this.mbMotion[1][0][mbRow][mbCol];
            Elaboration.predictBlock(refPlanes[0], this.frameOut[0], dstStride, srcStride, width, height, x, y,
                    mvX, mvY, 0, origins[0]);
            dstStride >>= 1;
            width >>= 1;
            int chromaX = x >> 1;
            srcStride >>= 1;
            height >>= 1;
            int chromaY = y >> 1;
            // Same chroma halving as above: 10 gives 5, 12 gives 6.
            if (mvX % 4 == 0)
            {
                mvX >>= 1;
            } else
            {
                mvX = mvX >> 1 | 1;
            }
            if (mvY % 4 == 0)
            {
                mvY >>= 1;
            } else
            {
                mvY = mvY >> 1 | 1;
            }
            Elaboration.predictBlock(refPlanes[1], this.frameOut[1], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 1, origins[1]);
            Elaboration.predictBlock(refPlanes[2], this.frameOut[2], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 2, origins[2]);
        } else if (this.flagAdvancedPrediction != 0)
        {
            // B prediction with four vectors scales each luma vector separately.
            if (mode == 2)
            {
                byte blockWidth = 8;
                byte blockHeight = 8;
                int sumX = 0;
                int sumY = 0;
                for (int block = 0; block < 4; block++)
                {
                    // Forward B vector = TRB * P vector / temporal distance + delta: TRB 1,
                    // distance 2 and vector 10 give 5.
                    int mvX = this.numTRB * this.mbMotion[0][block + 1][mbRow][mbCol] / this.numDelayFrame + bMvdX;
                    sumX += mvX;
                    int mvY = this.numTRB * this.mbMotion[1][block + 1][mbRow][mbCol] / this.numDelayFrame + bMvdY;
                    sumY += mvY;
                    int blockX = x + ((block & 1) << 3);
                    int blockY = y + ((block & 2) << 2);
                    Elaboration.predictBlock(refPlanes[0], this.frameBidir[0], dstStride, srcStride, blockWidth,
                            blockHeight, blockX, blockY, mvX, mvY, 0, origins[0]);
                }
                // The four scaled vectors are summed for chroma as in the P case.
                int chromaMvX = sign(sumX) * (TableC.CHROMA_ROUNDING[Math.abs(sumX) % 16] + Math.abs(sumX) / 16 * 2);
                int chromaMvY = sign(sumY) * (TableC.CHROMA_ROUNDING[Math.abs(sumY) % 16] + Math.abs(sumY) / 16 * 2);
                dstStride >>= 1;
                int chromaX = x >> 1;
                srcStride >>= 1;
                int chromaY = y >> 1;
                Elaboration.predictBlock(refPlanes[1], this.frameBidir[1], dstStride, srcStride, blockWidth,
                        blockHeight, chromaX, chromaY, chromaMvX, chromaMvY, 1, origins[1]);
                Elaboration.predictBlock(refPlanes[2], this.frameBidir[2], dstStride, srcStride, blockWidth,
                        blockHeight, chromaX, chromaY, chromaMvX, chromaMvY, 2, origins[2]);
                return;
            }
            int width = 16;
            int height = 16;
            // One scaled vector for the whole macroblock.
            int mvX = this.numTRB * this.mbMotion[0][0][mbRow][mbCol] / this.numDelayFrame + bMvdX;
            int mvY = this.numTRB * this.mbMotion[1][0][mbRow][mbCol] / this.numDelayFrame + bMvdY;
            Elaboration.predictBlock(refPlanes[0], this.frameBidir[0], dstStride, srcStride, width, height, x, y,
                    mvX, mvY, 0, origins[0]);
            dstStride >>= 1;
            width >>= 1;
            int chromaX = x >> 1;
            srcStride >>= 1;
            height >>= 1;
            int chromaY = y >> 1;
            // Multiplying by 4 lets a single vector use the same rounding as a sum of four: 5
            // becomes 20, 1 * 2 plus the table entry for 4.
            int scaledX = mvX * 4;
            int scaledY = mvY * 4;
            mvX = sign(scaledX) * (TableC.CHROMA_ROUNDING[Math.abs(scaledX) % 16] + Math.abs(scaledX) / 16 * 2);
            mvY = sign(scaledY) * (TableC.CHROMA_ROUNDING[Math.abs(scaledY) % 16] + Math.abs(scaledY) / 16 * 2);
            Elaboration.predictBlock(refPlanes[1], this.frameBidir[1], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 1, origins[1]);
            Elaboration.predictBlock(refPlanes[2], this.frameBidir[2], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 2, origins[2]);
        } else
        {
            int width = 16;
            int height = 16;
            // Same scaling and chroma derivation as the advanced prediction branch with a single
            // vector.
            int mvX = this.numTRB * this.mbMotion[0][0][mbRow][mbCol] / this.numDelayFrame + bMvdX;
            int mvY = this.numTRB * this.mbMotion[1][0][mbRow][mbCol] / this.numDelayFrame + bMvdY;
            Elaboration.predictBlock(refPlanes[0], this.frameBidir[0], dstStride, srcStride, width, height, x, y,
                    mvX, mvY, 0, origins[0]);
            dstStride >>= 1;
            width >>= 1;
            int chromaX = x >> 1;
            srcStride >>= 1;
            height >>= 1;
            int chromaY = y >> 1;
            int scaledX = mvX * 4;
            int scaledY = mvY * 4;
            mvX = sign(scaledX) * (TableC.CHROMA_ROUNDING[Math.abs(scaledX) % 16] + Math.abs(scaledX) / 16 * 2);
            mvY = sign(scaledY) * (TableC.CHROMA_ROUNDING[Math.abs(scaledY) % 16] + Math.abs(scaledY) / 16 * 2);
            Elaboration.predictBlock(refPlanes[1], this.frameBidir[1], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 1, origins[1]);
            Elaboration.predictBlock(refPlanes[2], this.frameBidir[2], dstStride, srcStride, width, height,
                    chromaX, chromaY, mvX, mvY, 2, origins[2]);
        }
    }

    /**
     * Bidirectional prediction of one B block from the P frame.
     */
    private void predictMacroblockBlock(int block, int x, int y, int mode, int bMvdX, int bMvdY)
    {
        // Averages each B pixel with the new P picture, displaced by the backward vector; block is
        // 0-5 here.
        int mbCol = x / 16 + 1;
        int mbRow = y / 16 + 1;
        int mvX;
        int mvY;
        // With four P vectors, each luma block uses its own vector.
        if (mode == 2)
        {
            // Chroma blocks sum the four backward vectors and round them like a chroma vector.
            if (block >= 4)
            {
                int sumX = 0;
                int sumY = 0;
                for (int sub = 1; sub <= 4; sub++)
                {
                    int fwdX = this.mbMotion[0][sub][mbRow][mbCol];
                    int fwdY = this.mbMotion[1][sub][mbRow][mbCol];
                    // Backward vector without a delta: (TRB - distance) * P vector / distance; TRB
                    // 1, distance 2 and vector 10 give -5.
                    sumX += bMvdX == 0 ? (this.numTRB - this.numDelayFrame) * fwdX / this.numDelayFrame
                            : this.numTRB * fwdX / this.numDelayFrame + bMvdX - fwdX;
                    sumY += bMvdY == 0 ? (this.numTRB - this.numDelayFrame) * fwdY / this.numDelayFrame
                            : this.numTRB * fwdY / this.numDelayFrame + bMvdY - fwdY;
                }
                mvX = sign(sumX) * (TableC.CHROMA_ROUNDING[Math.abs(sumX) % 16] + Math.abs(sumX) / 16 * 2);
                mvY = sign(sumY) * (TableC.CHROMA_ROUNDING[Math.abs(sumY) % 16] + Math.abs(sumY) / 16 * 2);
            } else
            {
                int fwdX = this.mbMotion[0][block + 1][mbRow][mbCol];
                int fwdY = this.mbMotion[1][block + 1][mbRow][mbCol];
                // With a delta: forward B vector minus the P vector.
                if (bMvdX == 0)
                {
                    mvX = (this.numTRB - this.numDelayFrame) * fwdX / this.numDelayFrame;
                } else
                {
                    mvX = this.numTRB * fwdX / this.numDelayFrame + bMvdX - fwdX;
                }
                if (bMvdY == 0)
                {
                    mvY = (this.numTRB - this.numDelayFrame) * fwdY / this.numDelayFrame;
                } else
                {
                    mvY = this.numTRB * fwdY / this.numDelayFrame + bMvdY - fwdY;
                }
            }
        } else if (block < 4)
        {
            // A single P vector serves all four luma blocks.
            int fwdX = this.mbMotion[0][0][mbRow][mbCol];
            int fwdY = this.mbMotion[1][0][mbRow][mbCol];
            if (bMvdX == 0)
            {
                mvX = (this.numTRB - this.numDelayFrame) * fwdX / this.numDelayFrame;
            } else
            {
                mvX = this.numTRB * fwdX / this.numDelayFrame + bMvdX - fwdX;
            }
            if (bMvdY == 0)
            {
                mvY = (this.numTRB - this.numDelayFrame) * fwdY / this.numDelayFrame;
            } else
            {
                mvY = this.numTRB * fwdY / this.numDelayFrame + bMvdY - fwdY;
            }
        } else
        {
            // Chroma blocks of a single-vector macroblock scale the backward vector by 4 before
            // rounding.
            int fwdX = this.mbMotion[0][0][mbRow][mbCol];
            int fwdY = this.mbMotion[1][0][mbRow][mbCol];
            int scaledX;
            if (bMvdX == 0)
            {
                scaledX = (this.numTRB - this.numDelayFrame) * fwdX / this.numDelayFrame;
            } else
            {
                scaledX = this.numTRB * fwdX / this.numDelayFrame + bMvdX - fwdX;
            }
            int backY = bMvdY == 0 ? (this.numTRB - this.numDelayFrame) * fwdY / this.numDelayFrame
                    : this.numTRB * fwdY / this.numDelayFrame + bMvdY - fwdY;
            scaledX *= 4;
            int scaledY = backY * 4;
            mvX = sign(scaledX) * (TableC.CHROMA_ROUNDING[Math.abs(scaledX) % 16] + Math.abs(scaledX) / 16 * 2);
            mvY = sign(scaledY) * (TableC.CHROMA_ROUNDING[Math.abs(scaledY) % 16] + Math.abs(scaledY) / 16 * 2);
        }
        // Blocks 0-3 luma, 4 Cb and 5 Cr.
        int plane;
        if (block < 4)
        {
            plane = 0;
        } else
        {
            plane = (block & 1) + 1;
        }
        int colStart;
        int colEnd;
        int rowStart;
        int rowEnd;
        int dstPos;
        int srcPos;
        int stride;
        // Columns and rows are limited to pixels whose displaced source stays inside the 16x16
        // macroblock; the rest keep their forward prediction. Vector -4 on block 0 gives colStart
        // 2.
        if (plane == 0)
        {
            colStart = Math.max(0, (-mvX + 1) / 2 - (block & 1) * 8);
            colEnd = Math.min(7, 15 - (mvX + 1) / 2 - (block & 1) * 8);
            colEnd++;
            rowStart = Math.max(0, (-mvY + 1) / 2 - ((block & 2) >>> 1) * 8);
            rowEnd = Math.min(7, 15 - (mvY + 1) / 2 - ((block & 2) >>> 1) * 8);
            rowEnd++;
            // Same block offsets as writeBlock; source and destination start at the same place
            // before displacement.
            dstPos = this.frameWidth * (((block & 2) << 2) + y) + x + ((block & 1) << 3);
            srcPos = this.frameWidth * (((block & 2) << 2) + y) + x + ((block & 1) << 3);
            stride = this.frameWidth;
        } else
        {
            // For blocks 4 and 5 both extra offset terms are zero, so the position is the
            // macroblock's chroma corner.
            int chromaX = x >>> 1;
            int chromaY = y >>> 1;
            colStart = Math.max(0, (-mvX + 1) / 2);
            colEnd = Math.min(7, 7 - (mvX + 1) / 2);
            colEnd++;
            rowStart = Math.max(0, (-mvY + 1) / 2);
            rowEnd = Math.min(7, 7 - (mvY + 1) / 2);
            rowEnd++;
            dstPos = this.chromaWidth * (((block & 2) << 2) + chromaY) + chromaX + (block & 8);
            srcPos = this.chromaWidth * (((block & 2) << 2) + chromaY) + chromaX + (block & 8);
            stride = this.chromaWidth;
        }
        // Whole and half parts of the vector: -3 gives -2 and half 1.
        int fullX = mvX >> 1;
        int halfX = mvX - fullX * 2;
        int fullY = mvY >> 1;
        int halfY = mvY - fullY * 2;
        // Source moves by the whole pixel part; both indices skip the excluded top rows.
        srcPos += (fullY + rowStart) * stride + fullX;
        dstPos += rowStart * stride;
        // Whole pixel displacement: the B pixel becomes the average of itself and the P pixel, 100
        // and 51 giving 75.
        if (halfX == 0 && halfY == 0)
        {
            for (int row = rowStart; row < rowEnd; row++)
            {
                for (int col = colStart; col < colEnd; col++)
                {
                    int pixel = this.frameOut[plane][srcPos + col] & 0xff;
                    this.frameBidir[plane][dstPos + col] = (byte) ((this.frameBidir[plane][dstPos + col] & 0xff) + pixel >>> 1);
                }
                dstPos += stride;
                srcPos += stride;
            }
            return;
        }
        if (halfX != 0 && halfY == 0)
        {
            for (int row = rowStart; row < rowEnd; row++)
            {
                for (int col = colStart; col < colEnd; col++)
                {
                    // Horizontal half pixel: average of two neighbours, rounded up.
                    int pixel = (this.frameOut[plane][srcPos + col] & 0xff) + (this.frameOut[plane][srcPos + col + 1] & 0xff) + 1 >>> 1;
                    this.frameBidir[plane][dstPos + col] = (byte) ((this.frameBidir[plane][dstPos + col] & 0xff) + pixel >>> 1);
                }
                dstPos += stride;
                srcPos += stride;
            }
        } else if (halfX == 0 && halfY != 0)
        {
            for (int row = rowStart; row < rowEnd; row++)
            {
                for (int col = colStart; col < colEnd; col++)
                {
                    // Vertical half pixel: average of the pixel and the one below.
                    int pixel = (this.frameOut[plane][srcPos + col] & 0xff) + (this.frameOut[plane][srcPos + stride + col] & 0xff)
                            + 1 >>> 1;
                    this.frameBidir[plane][dstPos + col] = (byte) ((this.frameBidir[plane][dstPos + col] & 0xff) + pixel >>> 1);
                }
                dstPos += stride;
                srcPos += stride;
            }
        } else
        {
            for (int row = rowStart; row < rowEnd; row++)
            {
                for (int col = colStart; col < colEnd; col++)
                {
                    // Both half flags: average of four pixels with rounding by 2.
                    int pixel = (this.frameOut[plane][srcPos + col] & 0xff) + (this.frameOut[plane][srcPos + col + 1] & 0xff)
                            + (this.frameOut[plane][srcPos + stride + col] & 0xff)
                            + (this.frameOut[plane][srcPos + stride + col + 1] & 0xff) + 2 >>> 2;
                    this.frameBidir[plane][dstPos + col] = (byte) ((this.frameBidir[plane][dstPos + col] & 0xff) + pixel >>> 1);
                }
                dstPos += stride;
                srcPos += stride;
            }
        }
    }

    /**
     * Median motion vector predictor of a block.
     * @param component 0 for x, 1 for y
     */
    private int getMedianMv(int mbX, int mbY, int block, int component)
    {
        // Picks three candidates (left, above, above right) and returns their median.
        int leftCol = 0;
        int aboveCol = 0;
        int aboveRightCol = 0;
        int leftRow = 0;
        int aboveRow = 0;
        int aboveRightRow = 0;
        byte leftVec = 0;
        byte aboveVec = 0;
        byte aboveRightVec = 0;
        // Grid indices carry the +1 border offset.
        int col = mbX + 1;
        int row = mbY + 1;
        // Neighbours with four vectors supply the vector of their nearest block.
        boolean leftFourMv = this.mbMode[row][col - 1] == 2;
        boolean aboveFourMv = this.mbMode[row - 1][col] == 2;
        boolean aboveRightFourMv = this.mbMode[row - 1][col + 1] == 2;
        // Indices 0 and 1 take left from the left macroblock's block 1 (index 2) and above and
        // above right from block 2 (index 3) of the macroblocks above.
        if (block == 0)
        {
            leftVec = (byte) (leftFourMv ? 2 : 0);
            leftRow = row;
            leftCol = col - 1;
            aboveVec = (byte) (aboveFourMv ? 3 : 0);
            aboveRow = row - 1;
            aboveCol = col;
            aboveRightVec = (byte) (aboveRightFourMv ? 3 : 0);
            aboveRightRow = row - 1;
            aboveRightCol = col + 1;
        } else if (block == 1)
        {
            leftVec = (byte) (leftFourMv ? 2 : 0);
            leftRow = row;
            leftCol = col - 1;
            aboveVec = (byte) (aboveFourMv ? 3 : 0);
            aboveRow = row - 1;
            aboveCol = col;
            aboveRightVec = (byte) (aboveRightFourMv ? 3 : 0);
            aboveRightRow = row - 1;
            aboveRightCol = col + 1;
        } else if (block == 2)
        {
            // Index 2 uses index 1 of the same macroblock as its left candidate.
            leftVec = 1;
            leftRow = row;
            leftCol = col;
            aboveVec = (byte) (aboveFourMv ? 4 : 0);
            aboveRow = row - 1;
            aboveCol = col;
            aboveRightVec = (byte) (aboveRightFourMv ? 3 : 0);
            aboveRightRow = row - 1;
            aboveRightCol = col + 1;
        } else if (block == 3)
        {
            // Index 3 takes above and above right from indices 1 and 2 of its own macroblock.
            leftVec = (byte) (leftFourMv ? 4 : 0);
            leftRow = row;
            leftCol = col - 1;
            aboveVec = 1;
            aboveRow = row;
            aboveCol = col;
            aboveRightVec = 2;
            aboveRightRow = row;
            aboveRightCol = col;
        } else if (block == 4)
        {
            // Index 4 uses only vectors of its own macroblock.
            leftVec = 3;
            leftRow = row;
            leftCol = col;
            aboveVec = 1;
            aboveRow = row;
            aboveCol = col;
            aboveRightVec = 2;
            aboveRightRow = row;
            aboveRightCol = col;
        }
        // Reads the three candidates for the requested component.
        int left = this.mbMotion[component][leftVec][leftRow][leftCol];
        int above = this.mbMotion[component][aboveVec][aboveRow][aboveCol];
        int aboveRight = this.mbMotion[component][aboveRightVec][aboveRightRow][aboveRightCol];
        // After a GOB header the row above is unavailable for candidates that look upward.
        if (this.flagGobStart != 0 && (block == 0 || block == 1 || block == 2))
        {
            above = 999;
        }
        // An unavailable above candidate, such as the 999 border row, makes all three equal the
        // left one.
        if (above == 999)
        {
            aboveRight = left;
            above = left;
        }
        // Sum minus maximum minus minimum is the median: 2, 6 and -1 give 7 - 6 + 1 = 2.
        return left + above + aboveRight - Math.max(left, Math.max(above, aboveRight))
                - Math.min(left, Math.min(above, aboveRight));
    }

    /**
     * Decodes the TCOEF symbol index with the model for the coefficient
     * position; 102 means escape.
     */
    private int decodeTcoefIndex(int position, int intra) throws IOException
    {
        // Models differ for the first, second, third and all later coefficients of a block.
        int index;
        if (position == 1)
        {
            if (intra != 0)
            {
                index = decodeArithSymbol(TableA.TCOEF_INTRA_1);
            } else
            {
                index = decodeArithSymbol(TableA.TCOEF_1);
            }
        } else if (position == 2)
        {
            if (intra != 0)
            {
                index = decodeArithSymbol(TableA.TCOEF_INTRA_2);
            } else
            {
                index = decodeArithSymbol(TableA.TCOEF_2);
            }
        } else if (position == 3)
        {
            if (intra != 0)
            {
                index = decodeArithSymbol(TableA.TCOEF_INTRA_3);
            } else
            {
                index = decodeArithSymbol(TableA.TCOEF_3);
            }
        } else if (intra != 0)
        {
            // Fourth and later intra coefficients share one model.
            index = decodeArithSymbol(TableA.TCOEF_INTRA_4);
        } else
        {
            index = decodeArithSymbol(TableA.TCOEF_4);
        }
        return index;
    }

    /**
     * Resets the interval and loads 16 bits; called at picture start and after each GOB header.
     */
    private void initArithDecoder() throws IOException
    {
        // The zero-run count restarts so stuffing detection begins fresh.
        this.bitRunCount = 0;
        this.arithCode = 0;
        this.arithLow = 0;
        // The interval starts as the full 16-bit range.
        this.arithHigh = 65535;
        // Shifts in 16 bits, most significant first.
        for (int i = 1; i <= 16; i++)
        {
            readArithBit();
            this.arithCode = this.arithCode * 2 + this.arithBit;
        }
    }

    /**
     * Decodes an escaped TCOEF: last flag, run and signed level.
     */
    private ColorY decodeEscapeTcoef(int intra) throws IOException
    {
        // Reads last, run and level as separate symbols, with intra models when intra is non-zero.
        ColorY coeff = new ColorY();
        if (intra != 0)
        {
            int lastIndex = decodeArithSymbol(TableA.LAST_INTRA);
            this.flagLastCoeff = TableC.LAST_INTRA[lastIndex];
        } else
        {
            int lastIndex = decodeArithSymbol(TableA.LAST);
            this.flagLastCoeff = TableC.LAST[lastIndex];
        }
        int runIndex;
        if (intra != 0)
        {
            runIndex = decodeArithSymbol(TableA.RUN_INTRA);
        } else
        {
            runIndex = decodeArithSymbol(TableA.RUN);
        }
        // Run uses TableC.RUN for both model choices.
        coeff.run = TableC.RUN[runIndex];
        int levelIndex;
        if (intra != 0)
        {
            levelIndex = decodeArithSymbol(TableA.LEVEL_INTRA);
        } else
        {
            levelIndex = decodeArithSymbol(TableA.LEVEL);
        }
        // A signed level is split into sign and magnitude: -3 gives sign 1 and level 3.
        int level = TableC.LEVEL[levelIndex];
        if (level < 0)
        {
            coeff.sign = 1;
            coeff.level = -level;
        } else
        {
            coeff.sign = 0;
            coeff.level = level;
        }
        return coeff;
    }

    /**
     * Decodes one symbol with the given cumulative frequency model
     * (syntax-based arithmetic coding).
     */
    private int decodeArithSymbol(int[] cumFreq) throws IOException
    {
        // Current interval size; the model's total count is cumFreq[0], and entries decrease from
        // there.
        this.arithRange = this.arithHigh - this.arithLow + 1;
        // Maps the code position into the model's count scale.
        this.arithCumFreq = ((this.arithCode - this.arithLow + 1) * cumFreq[0] - 1) / this.arithRange;
        this.arithSymbol = 1;
        // Finds the first symbol whose lower cumulative bound fits; the returned index is one
        // less.
        while (cumFreq[this.arithSymbol] > this.arithCumFreq)
        {
            this.arithSymbol++;
        }
        // Narrows the interval to the chosen symbol's share.
        this.arithHigh = this.arithLow - 1 + this.arithRange * cumFreq[this.arithSymbol - 1] / cumFreq[0];
        this.arithLow += this.arithRange * cumFreq[this.arithSymbol] / cumFreq[0];
        // Renormalization: each pass drops a settled leading bit or an underflow bit, doubles the
        // interval and reads one more bit.
        while (true)
        {
            // Interval reaching the upper half.
            if (this.arithHigh >= 32768)
            {
                // Both ends in the upper half: the top bit is settled and removed.
                if (this.arithLow >= 32768)
                {
                    this.arithCode -= 32768;
                    this.arithLow -= 32768;
                    this.arithHigh -= 32768;
                } else
                {
                    // The interval spans the middle without lying inside the middle quarter, so no
                    // more bits are needed.
                    if (this.arithLow < 16384 || this.arithHigh >= 49152)
                    {
                        // Converts the table position back to a zero-based symbol.
                        return this.arithSymbol - 1;
                    }
                    // Both ends inside the middle quarter: the interval is shifted down by a
                    // quarter before doubling.
                    this.arithCode -= 16384;
                    this.arithLow -= 16384;
                    this.arithHigh -= 16384;
                }
            }
            // Doubling keeps high's low bit at 1: 7232..17232 becomes 14464..34465.
            this.arithLow *= 2;
            this.arithHigh = this.arithHigh * 2 + 1;
            // Each doubling brings in one new stream bit.
            readArithBit();
            this.arithCode = this.arithCode * 2 + this.arithBit;
        }
    }
}
