/*
 * Encodes one narrowband frame of integer samples into a Bits stream using fixed-point linear
 * prediction. init sets the sizes and the starting state once. Each encode call runs these steps
 * in order: highpass-filter a copy of the input; window it together with the look-ahead kept from
 * the previous frame; derive LPC and LSP coefficients; optionally search for an open-loop pitch;
 * pack the mode header, LSPs and open-loop gain; then quantize pitch and innovation for each
 * subframe against a weighted target. State shared between frames lives in excBuf, swBuf, winBuf,
 * the filter memories and old_lsp/old_qlsp. The setters change submodeID, which picks the
 * codebooks and bit layout used by later frames.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;
import org.brivarel.speex.Encoder;

public class NbEncoderFixedR extends NbCodecFixedR implements Encoder, CodebookFixed {
    int frameSize;

    /**
     * True until one frame has been coded with a non-null submode, and set again after a null-mode
     * frame. While true, interpolation starts from the current frame's LSPs instead of old ones.
     */
    boolean first;

    /**
     * Weighted-signal buffer: the first max_pitch+2 entries hold the previous frame's tail as
     * pitch history, followed by frameSize entries for the current frame.
     */
    int[] swBuf;

    /**
     * Excitation buffer with the same layout as swBuf. Each encode call first shifts the last
     * max_pitch+2 samples to the front, so the pitch search can reach back into earlier frames.
     */
    int[] excBuf;

    /**
     * Unquantized and quantized LSPs of the last coded frame, used as the start point of
     * per-subframe interpolation.
     */
    int[] old_lsp;
    int[] old_qlsp;

    boolean encode_submode;

    /**
     * Mirrors submodeID whenever setQuality or setMode runs.
     */
    int submodeSelect;

    int gamma1;
    int gamma2;

    int min_pitch;
    int max_pitch;

    int[] pitch;

    int nbSubframes;
    int subframeSize;

    int[] mem_sp;
    int[] mem_sw;
    int[] mem_sw_whole;
    int[] mem_exc;
    int[] mem_exc2;

    /**
     * Per-subframe value computed from the quantized LPC: 8192 plus the sum of
     * interp_qlpc[i+1]-interp_qlpc[i] over even i.
     */
    int[] pi_gain;

    /**
     * Left null by init, in which case encode skips the per-subframe innovation rms.
     */
    int[] innov_rms_save;
    
    /**
     * One-element array so that the pitch quantizer can read and update it across calls; init
     * starts it at 1024.
     */
    int cumul_gain[] = new int[1];

    int plc_tuning;
    int complexity;

    int sampling_rate;

    boolean isWideband;

    /**
     * When true, the pitch search for a subframe may not look further back than the samples
     * already coded in this frame (pit_max is capped at subOffset).
     */
    boolean bounded_pitch;

    int ol_pitch;
    int ol_voiced;

    /**
     * Holds the last windowSize-frameSize (one subframe) input samples of the previous frame. They
     * are encoded at the start of the next frame, so output lags the input by that look-ahead.
     */
    int[] winBuf;

    int[] window;
    int[] lagWindow;

    /**
     * Two-element memory of the input highpass filter, carried across frames.
     */
    int[] mem_hp = new int[2];

    boolean highpass_enabled;

    int windowSize;

    int lpcSize;

    int lpc_floor;

    /**
     * Scratch buffers reused by every encode call. preallocateArrays sizes them from lpcSize,
     * subframeSize and windowSize, so init must run before encode.
     */
    private int[] autocorr;
    private int[] bw_lpc1;
    private int[] bw_lpc2;
    private int[] exc32;
    private int[] innov;
    private int[] innov2;
    private int[] interp_lpc;
    private int[] interp_lsp;
    private int[] interp_qlpc;
    private int[] interp_qlsp;
    private int[] lpc;
    private int[] lsp;
    private int[] mem;
    private int[] nol_pitch;
    private int[] nol_pitch_coef;
    private int[] qlsp;
    private int[] real_exc;
    private int[] ringing;
    private int[] target;
    private int[] w_sig;
    private int[] syn_resp;

    /**
     * Lag window applied to the autocorrelation as value*entry>>14, so 16384 at lag 0 leaves that
     * term unchanged. encode reads lpcSize+1 entries, so lpcSize may not exceed the table length
     * minus one.
     */
    public static int lag_window[] =
    {
                
                                                                   16384, 16337, 16199, 15970, 15656,

                                                                   15260, 14790, 14254, 13659, 13015,
                                                                   12330,
    }

                                                               ;

    /**
     * Analysis window in the same >>14 scale. encode reads entries 0 to windowSize-1, so the table
     * must have at least windowSize entries.
     */
    public static int lpc_window[] =
    {
        1310,
        1313,
        1321,
        1333,
        1352,
        1375,
        1403,
        1436,
        1475,
        1518,
        1567,
        1621,
        1679,
        1743,
        1811,
        1884,
        1962,
        2044,
        2132,
        2224,
        2320,
        2421,
        2526,
        2636,
        2750,
        2868,
        2990,
        3116,
        3246,
        3380,
        3518,
        3659,
        3804,
        3952,
        4104,
        4259,
        4417,
        4578,
        4742,
        4909,
        5079,
        5251,
        5425,
        5602,
        5781,
        5963,
        6146,
        6331,
        6518,
        6706,
        6896,
        7087,
        7280,
        7473,
        7668,
        7863,
        8059,
        8256,
        8452,
        8650,
        8847,
        9044,
        9241,
        9438,
        9635,
        9831,
        10026,
        10220,
        10414,
        10606,
        10797,
        10987,
        11176,
        11363,
        11548,
        11731,
        11912,
        12091,
        12268,
        12443,
        12615,
        12785,
        12952,
        13116,
        13277,
        13435,
        13590,
        13742,
        13890,
        14035,
        14176,
        14314,
        14448,
        14578,
        14704,
        14826,
        14944,
        15058,
        15168,
        15273,
        15374,
        15470,
        15562,
        15649,
        15732,
        15810,
        15883,
        15951,
        16015,
        16073,
        16127,
        16175,
        16219,
        16257,
        16291,
        16319,
        16342,
        16360,
        16373,
        16381,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16384,
        16361,
        16294,
        16183,
        16028,
        15830,
        15588,
        15304,
        14979,
        14613,
        14207,
        13763,
        13282,
        12766,
        12215,
        11631,
        11016,
        10373,
        9702,
        9007,
        8289,
        7551,
        6797,
        6028,
        5251,
        4470,
        3695,
        2943,
        2248,
        1696
    };

    LspFixedR lspFixed = new LspFixedR();

    @Override
    protected void init(int frameSize, int subframeSize, int lpcSize,
            int bufSize, int min_pitch, int max_pitch, int gamma1, int gamma2,
            int lpc_floor) {

        // Derived sizes: nbSubframes is frameSize/subframeSize, and windowSize is one subframe
        // longer than the frame. That extra subframe is the look-ahead kept in winBuf.
        this.frameSize = frameSize;
        nbSubframes = frameSize / subframeSize;
        this.subframeSize = subframeSize;
        windowSize = this.subframeSize + this.frameSize;
        this.lpcSize = lpcSize;

        this.gamma1 = gamma1;
        this.gamma2 = gamma2;

        this.min_pitch = min_pitch;
        this.max_pitch = max_pitch;
        this.lpc_floor = lpc_floor;

        bounded_pitch = true;
        encode_submode = true;

        cumul_gain[0] = 1024;

        winBuf = new int[windowSize - this.frameSize];
        // Both buffers need max_pitch+2 history samples plus one full frame; encode indexes the
        // current frame from offset 2+max_pitch.
        excBuf = new int[this.frameSize + this.max_pitch + 2];
        swBuf = new int[this.frameSize + this.max_pitch + 2];

        window = lpc_window;

        lagWindow = lag_window;

        old_lsp = new int[this.lpcSize];
        old_qlsp = new int[this.lpcSize];
        first = true;
        // Seeds old_lsp with evenly spaced values K*(i+1)/(lpcSize+1); for lpcSize 10 the first is
        // K/11 and the last is 10K/11. This gives the first frame a valid fallback if LSP
        // conversion fails.
        for (int i = 0; i < this.lpcSize; i++) {
            old_lsp[i] = (FixedGeneric.K16_3_1415927_LSP_SHIFT * (i + 1))
                    / (this.lpcSize + 1);
        }

        mem_sp = new int[this.lpcSize];
        mem_sw = new int[this.lpcSize];
        mem_sw_whole = new int[this.lpcSize];
        mem_exc = new int[this.lpcSize];
        mem_exc2 = new int[this.lpcSize];

        
        pi_gain = new int[nbSubframes];
        innov_rms_save = null;

        
        pitch = new int[nbSubframes];

        
        plc_tuning = 2;

        
        
        complexity = 10;

        
        sampling_rate = 8000;
        isWideband = false;

        
        highpass_enabled = true;

        
        // Scratch arrays depend on lpcSize, subframeSize and windowSize, so they are allocated
        // only after those are set above.
        preallocateArrays();

    }

    private void preallocateArrays() {
        lpc = new int[lpcSize];
        bw_lpc1 = new int[lpcSize];
        bw_lpc2 = new int[lpcSize];
        lsp = new int[lpcSize];
        qlsp = new int[lpcSize];
        interp_lsp = new int[lpcSize];
        interp_qlsp = new int[lpcSize];
        interp_lpc = new int[lpcSize];
        interp_qlpc = new int[lpcSize];
        
        w_sig = new int[windowSize];
        autocorr = new int[lpcSize + 1];
        // Six open-loop pitch candidates and their coefficients, matching the count passed to
        // open_loop_nbest_pitch.
        nol_pitch = new int[6];
        nol_pitch_coef = new int[6];
        target = new int[subframeSize];
        innov = new int[subframeSize];
        exc32 = new int[subframeSize];
        ringing = new int[subframeSize];
        syn_resp = new int[subframeSize];
        real_exc = new int[subframeSize];
        mem = new int[lpcSize];
        innov2 = new int[subframeSize];
    }

    /**
     * Only integer input is supported by this fixed-point encoder; the float overload always
     * throws.
     */
    @Override
    public int encode(Bits bits, float[] inputFrame) {
        throw new RuntimeException("not supported");
    }

    @Override
    public int encode(Bits bits, int[] input) {

        int ol_gain = 0;
        int ol_pitch = 0;
        int ol_pitch_coef = 0;
        final int ol_gain_table[] = NbCodecFixedR.ol_gain_table;

        // The highpass below filters in place, so working on a clone keeps the caller's array
        // untouched.
        input = (int[])input.clone();
        int exc = 2 + max_pitch; 
        int ringingOffset = 2 + max_pitch; 

        // Slide the pitch history: the last max_pitch+2 samples of the previous frame move to the
        // front before the new frame is written after them.
        System.arraycopy(this.excBuf, this.frameSize, this.excBuf, 0, this.max_pitch + 2);
        System.arraycopy(this.swBuf, this.frameSize, this.swBuf, 0, this.max_pitch + 2);

        
        if (highpass_enabled) {
            FiltersFixedR.highpass(input, input, this.frameSize, (isWideband ? 2 : 0) | 0, this.mem_hp);
        }

        // Window the look-ahead kept from the previous frame, then the new input
        for (int i = 0; i < windowSize - this.frameSize; i++) {
            w_sig[i] = this.winBuf[i] * this.window[i] >> 14;

        }
        // Input index j-windowSize+frameSize runs from 0 to frameSize-1. For example,
        // j=subframeSize maps to input[0], so the look-ahead and the new frame form one contiguous
        // windowSize span.
        for (int j = windowSize - this.frameSize; j < this.windowSize; j++) {
            w_sig[j] = input[j - this.windowSize + this.frameSize] * this.window[j] >> 14;
        }

        LpcFixedR._spx_autocorr(w_sig, autocorr, this.lpcSize + 1, this.windowSize);

        
        // Adds lpc_floor/32768 of the zero-lag energy to itself before lag windowing, which keeps
        // the LPC solve away from a singular autocorrelation.
        this.autocorr[0] += this.autocorr[0] * this.lpc_floor >> 15;
        
        for (int i = 0; i < this.lpcSize + 1; i++) {
            this.autocorr[i] = this.autocorr[i] * this.lagWindow[i] >> 14;
        }

        
        LpcFixedR._spx_lpc(this.lpc, this.autocorr, this.lpcSize);

        
        
        int error = lspFixed.lpc_to_lsp(this.lpc, this.lpcSize, this.lsp, 10, 6553);

        
        // lpc_to_lsp returns the number of LSPs it found. When that is not all lpcSize of them,
        // the previous frame's LSPs are reused so that interp_lsp and the quantizer always get a
        // complete set.
        if (error != this.lpcSize) {
            System.arraycopy(this.old_lsp, 0, this.lsp, 0, this.lpcSize);
        }

        
        int offset = this.windowSize - this.frameSize;

        // These interpolated coefficients serve only the open-loop analysis below. The subframe
        // loop recomputes its own interpolation.
        if (this.first) {
            for (int i = 0; i < this.lpcSize; i++) {
                this.interp_lsp[i] = this.lsp[i];
            }
        }else {
            LspFixedR.lsp_interpolate(this.old_lsp, this.lsp, this.interp_lsp, this.lpcSize, this.nbSubframes, this.nbSubframes << 1);

        }

        LspFixedR.lsp_enforce_margin(this.interp_lsp, this.lpcSize, 16);

        
        lspFixed.lsp_to_lpc(this.interp_lsp, interp_lpc, this.lpcSize);
        
        // Open-loop pitch search is only needed when the mode uses it
        if (this.submodes[this.submodeID] != null
                && (this.complexity <= 2 || this.submodes[this.submodeID].have_subframe_gain >= 3)
                && this.submodes[this.submodeID].forced_pitch_gain == 0
                && this.submodes[this.submodeID].lbr_pitch == -1) {
            ol_pitch = 0;
            ol_pitch_coef = 0;
        } else {
            {
                FiltersFixedR.bw_lpc(this.gamma1, this.interp_lpc, this.bw_lpc1, this.lpcSize);

                FiltersFixedR.bw_lpc(this.gamma2, this.interp_lpc, this.bw_lpc2, this.lpcSize);

                // Rebuilds the current frame in swBuf as the look-ahead followed by the first
                // frameSize-subframeSize input samples, then weights it in place with
                // mem_sw_whole.
                System.arraycopy(this.winBuf, 0, this.swBuf, this.max_pitch + 2, windowSize - this.frameSize);
                System.arraycopy(input, 0, this.swBuf, (windowSize - this.frameSize) + (this.max_pitch + 2), this.frameSize - (windowSize - this.frameSize));
                FiltersFixedR.filter_mem16(this.swBuf, this.max_pitch + 2, this.bw_lpc1, this.bw_lpc2, this.swBuf, this.max_pitch + 2, this.frameSize, this.lpcSize, this.mem_sw_whole);

                
                LtpFixedR.open_loop_nbest_pitch(this.swBuf, this.max_pitch + 2, this.min_pitch, this.max_pitch, this.frameSize, this.nol_pitch, this.nol_pitch_coef, 6);

                ol_pitch = this.nol_pitch[0];
                ol_pitch_coef = this.nol_pitch_coef[0];

                
                {
                    // ol_pitch is updated inside the loop, so later candidates are compared with
                    // the replaced value. Example: best pitch 120, candidate 40 with a high enough
                    // coefficient; 3*40-120 is 0, which is within 3, so ol_pitch becomes 40.
                    for (int i = 1; i < 6; i++) {
                        // Prefer a strong candidate whose multiple matches the best pitch
                        if (this.nol_pitch_coef[i] > (this.nol_pitch_coef[0] * 27853 >> 15)) {
                            final int t0 = this.nol_pitch[i];

                            if (Math.abs(2 * t0 - ol_pitch) <= 2
                                    || Math.abs(3 * t0 - ol_pitch) <= 3
                                    || Math.abs(4 * t0 - ol_pitch) <= 4
                                    || Math.abs(5 * t0 - ol_pitch) <= 5) {
                                ol_pitch = t0;
                            }
                        }
                    }
                }
            }
        }

        // Copies the same delayed frame into excBuf. The FIR filter then turns it in place into
        // the LPC residual, whose rms sets the open-loop gain.
        System.arraycopy(this.winBuf, 0, this.excBuf, exc, windowSize - this.frameSize);
        System.arraycopy(input, 0, this.excBuf, exc + (windowSize - this.frameSize), this.frameSize - (windowSize - this.frameSize));

        {
            FiltersFixedR.fir_mem16(this.excBuf, exc, this.interp_lpc, this.excBuf, exc, this.frameSize, this.lpcSize, this.mem_exc);
            int ener = FiltersFixedR.compute_rms16(this.excBuf, exc, this.frameSize);
            // With a usable pitch, the residual energy is scaled by a square-root term of the
            // squared pitch coefficient. coefSquared is split into high and low 15-bit parts so
            // that the multiply by the constant does not overflow 32 bits.
            if (this.submodeID != 1 && ol_pitch > 0) {
                int coefSquared = ol_pitch_coef * ol_pitch_coef << 16;
                ol_gain = ener * (FixedGeneric.K16_1_1_14
                        * MathApproxR.spx_sqrt(FixedGeneric.K32_1_0_28
                                - (FixedGeneric.K16_0_8_15 * (coefSquared >> 15)
                                        + (FixedGeneric.K16_0_8_15 * (coefSquared & 0x7fff) >> 15)))
                        >> 14);
            } else {
                // Mode 1 and frames without a pitch keep the plain rms, shifted into the same Q14
                // scale as the other branch.
                ol_gain = (ener << 14 );

            }
        }

        if (this.encode_submode) {
            
            // The header is one zero bit followed by the 4-bit submodeID.
            bits.pack(0, 1);
            
            bits.pack(this.submodeID, 4);
        }

        
        // Null submode: only the header is sent. The excitation and weighted history are cleared,
        // the synthesis and weighting memories are reset, and first and bounded_pitch are raised
        // so the next coded frame restarts interpolation. The look-ahead is still saved so that no
        // input is lost.
        if (this.submodes[this.submodeID] == null) {
            for (int i = 0; i < this.frameSize; i++) {
                this.excBuf[exc + i] = this.swBuf[ringingOffset + i] = 0;
            }

            
            for (int i = 0; i < this.lpcSize; i++) {
                this.mem_sw[i] = 0;
            }

            this.first = true;
            this.bounded_pitch = true;

            
            System.arraycopy(input,
                2 * this.frameSize - windowSize,
                                                this.winBuf, 0, windowSize - this.frameSize);

            for (int i = 0; i < this.lpcSize; i++) {
                this.mem_sp[i] = 0;
            }
            return 0;
        }

        // On the first coded frame there is no previous LSP set, so the current one stands in and
        // interpolation yields the same LSPs for every subframe.
        if (this.first) {
            System.arraycopy(this.lsp, 0, this.old_lsp, 0, this.lpcSize);
        }

        
        this.submodes[this.submodeID].lspQuant.quant(this.lsp, this.qlsp, this.lpcSize, bits);

        if (this.submodes[this.submodeID].lbr_pitch != -1) {
            // Sent as an offset from min_pitch in 7 bits, so ol_pitch-min_pitch must lie in
            // 0..127.
            bits.pack(ol_pitch - this.min_pitch, 7);
        }

        if (this.submodes[this.submodeID].forced_pitch_gain != 0) {
            // Rounds a scaled pitch coefficient to a 4-bit index and clamps it to 0..15. The
            // coefficient is then rebuilt from that index, so the encoder continues with the same
            // value the index encodes.
            int q = (FixedGeneric.K16_0_9_15 * ol_pitch_coef >> 15) * 15 + 32 >> 6;
            if (q > 15) {
                q = 15;
            }
            if (q < 0) {
                q = 0;
            }
            bits.pack(q, 4);
            ol_pitch_coef = FixedGeneric.K16_0_066667_15 * (q << 6) + 16384 >> 15; 
        }

        
        {
            
            // Quantizes the open-loop gain to a 5-bit table index and continues with the table
            // value, scaled by 28406/32768. The high/low 15-bit split computes ol_gain*28406>>15
            // without overflowing.
            int qe = VQFixedR.scal_quant32(ol_gain, ol_gain_table);
            
            ol_gain = ol_gain_table[qe];
            ol_gain = (ol_gain >> 15) * 28406 + ((ol_gain & 0x7fff) * 28406 >> 15);
            bits.pack(qe, 5);
        }

        if (this.first) {
            System.arraycopy(this.qlsp, 0, this.old_qlsp, 0, this.lpcSize);
        }

        // exc, ringingOffset and subOffset all advance by subframeSize each pass; subOffset counts
        // the samples already coded in this frame.
        for (int sub = 0, subOffset = 0; sub < this.nbSubframes; sub++, exc += this.subframeSize, subOffset += this.subframeSize) {
            int tmp;
            
            LspFixedR.lsp_interpolate(this.old_lsp, this.lsp, this.interp_lsp, this.lpcSize, sub, this.nbSubframes);

            LspFixedR.lsp_interpolate(this.old_qlsp, this.qlsp, this.interp_qlsp, this.lpcSize, sub, this.nbSubframes);

            LspFixedR.lsp_enforce_margin(this.interp_lsp, this.lpcSize, 16);

            LspFixedR.lsp_enforce_margin(this.interp_qlsp, this.lpcSize, 16);

            lspFixed.lsp_to_lpc(this.interp_lsp, interp_lpc, this.lpcSize);

            lspFixed.lsp_to_lpc(this.interp_qlsp, this.interp_qlpc, this.lpcSize);

            // The loop reads interp_qlpc[i+1] for even i, so it relies on lpcSize being even.
            tmp = 8192; 
            for (int i = 0; i < this.lpcSize; i += 2) {
                tmp += this.interp_qlpc[i + 1] - this.interp_qlpc[i];
            }

            this.pi_gain[sub] = tmp;

            
            FiltersFixedR.bw_lpc(this.gamma1, this.interp_lpc, this.bw_lpc1, this.lpcSize);

            if (this.gamma2 >= 0) {
                FiltersFixedR.bw_lpc(this.gamma2, this.interp_lpc, this.bw_lpc2, this.lpcSize);
            }else {
                for (int i = 0; i < this.lpcSize; i++) {
                    this.bw_lpc2[i] = 0;
                }
            }

            
            // Subframe 0 encodes the look-ahead saved from the previous frame; subframe sub>0
            // encodes input starting at (sub-1)*subframeSize. This is the one-subframe delay of
            // the encoder.
            if (sub == 0) {
                for (int i = 0; i < this.subframeSize; i++) {
                    this.real_exc[i] = this.swBuf[ringingOffset + i] = this.winBuf[i];
                }
            }else {
                int inputOffset = (sub - 1) * this.subframeSize;

                for (int i = 0; i < this.subframeSize; i++) {
                    this.real_exc[i] = this.swBuf[ringingOffset + i] = input[i + inputOffset];
                }
            }

            
            // Turns the speech subframe into the residual of the quantized LPC filter, with
            // mem_exc2 carrying filter state across subframes and frames.
            FiltersFixedR.fir_mem16(this.real_exc, 0, this.interp_qlpc, this.real_exc, 0, this.subframeSize, this.lpcSize, this.mem_exc2);

            
            // At complexity 0 only the first half of the impulse response is computed, and the
            // rest is zeroed below.
            int filt_len = (this.subframeSize) ;
            if (this.complexity == 0) {
                filt_len >>= 1;
            }

            
            {
                FiltersFixedR.compute_impulse_response(this.interp_qlpc, this.bw_lpc1, this.bw_lpc2, this.syn_resp, filt_len, this.lpcSize);
            }

            for (int i = filt_len; i < this.subframeSize; i++) {
                this.syn_resp[i] = 0;
            }

            
            {
                // Ringing is the zero-input response of synthesis followed by weighting. Doubled
                // copies of mem_sp and mem_sw are loaded into the scratch mem, so the real
                // memories are not advanced by this step.
                for (int i = 0; i < this.lpcSize; i++) {
                    this.mem[i] = this.mem_sp[i] << 1;
                }
                for (int i = 0; i < this.subframeSize; i++) {
                    this.ringing[i] = 0;
                }
                FiltersFixedR.iir_mem16(this.ringing, 0, this.interp_qlpc, this.ringing, 0, this.subframeSize, this.lpcSize, this.mem);

                for (int i = 0; i < this.lpcSize; i++)
                {
                    this.mem[i] = this.mem_sw[i] << 1;
                }
                FiltersFixedR.filter_mem16(this.ringing, 0, this.bw_lpc1, this.bw_lpc2, this.ringing, 0, this.subframeSize, this.lpcSize, this.mem);

            }

            // Weights the speech in place with a copy of mem_sw. Only at complexity 0 is that
            // updated copy kept, because the re-filtering of the synthesized signal near the end
            // of the loop is skipped there.
            for (int i = 0; i < this.lpcSize; i++)  {
                this.mem[i] = this.mem_sw[i];
            }

            
            FiltersFixedR.filter_mem16(this.swBuf, ringingOffset, this.bw_lpc1, this.bw_lpc2, this.swBuf, ringingOffset, this.subframeSize, this.lpcSize, this.mem);

            if (this.complexity == 0) {
                
                for (int i = 0; i < this.lpcSize; i++) {
                    this.mem_sw[i] = this.mem[i];
                }
            }

            // Target is the weighted signal minus the ringing, saturated to 16 bits
            for (int i = 0; i < this.subframeSize; i++) {
                // Ringing is stored at twice the scale, hence the rounded >>1 before subtraction.
                int value = this.swBuf[ringingOffset + i] - (this.ringing[i] + 1 >> 1);
                if (value > 32767) {
                    value = 32767;
                } else if (value < -32767) {
                    value = -32767;
                }
                this.target[i] = value;
            }

            FixedGeneric.speex_memset(this.excBuf, exc, 0, this.subframeSize);

            int offset2;
            int pit_max;
            // With lbr_pitch, the search is narrowed to a window of lbr_pitch around the open-loop
            // pitch, clamped into range. For example, with min_pitch 20, max_pitch 144 and
            // lbr_pitch 2, an ol_pitch of 150 becomes 142 and the search covers 141..144; an
            // lbr_pitch of 0 fixes the lag to ol_pitch.
            if (this.submodes[this.submodeID].lbr_pitch != -1) {
                
                final int pitch_res = this.submodes[this.submodeID].lbr_pitch;
                final int margin = pitch_res;

                if (pitch_res != 0) {
                    
                    if (ol_pitch < this.min_pitch + margin - 1) {
                        ol_pitch = this.min_pitch + margin - 1;
                    }

                    
                    if (ol_pitch > this.max_pitch - margin) {
                        ol_pitch = this.max_pitch - margin;
                    }

                    offset2 = ol_pitch - margin + 1;
                    pit_max = ol_pitch + margin;
                } else {
                    offset2 = ol_pitch;
                    pit_max = ol_pitch;
                }
            }else {
                offset2 = this.min_pitch;
                pit_max = this.max_pitch;
            }

            if (this.bounded_pitch && pit_max > subOffset) {
                pit_max = subOffset;
            }

            // The pitch quantizer packs its own bits and returns the chosen pitch. Its
            // contribution comes back in exc32, which the next steps subtract from the residual
            // and add to the excitation.
            this.pitch[sub] = this.submodes[this.submodeID].ltp.quant(this.target, this.swBuf, ringingOffset,
                                                   this.interp_qlpc, this.bw_lpc1, this.bw_lpc2, this.exc32, offset2, pit_max, ol_pitch_coef, this.lpcSize,
                                                   this.subframeSize, bits, this.excBuf, exc, this.syn_resp, this.complexity, 0, this.plc_tuning, cumul_gain);

            
            FixedGeneric.speex_memset(this.innov, 0, this.subframeSize);

            
            // Removes the pitch contribution from the residual, rounding exc32 down by 13 bits, so
            // the gain below is measured on what the innovation must code.
            for (int i = 0; i < this.subframeSize; i++) {
                this.real_exc[i] -= this.exc32[i] + 4096 >> 13;
            }

            
            {
                int gc;
                // fine_gain is the residual rms divided by the rounded open-loop gain. For
                // example, an rms of 100 gives 1638400; with an ol_gain_q of 50 the quotient is
                // 32768, which is clamped to 32767.
                int ener = FiltersFixedR.compute_rms16(this.real_exc, 0, this.subframeSize) << 14;
                int ol_gain_q = ol_gain + 8192 >> 14;
                int fine_gain = (ener + (ol_gain_q >> 1)) / ol_gain_q;
                if (fine_gain > 32767) {
                    fine_gain = 32767;
                }

                // have_subframe_gain 3 sends a 3-bit correction, any other nonzero value sends 1
                // bit, and 0 uses the frame gain unchanged. gc is ol_gain*g>>14, computed from
                // split high and low parts to avoid overflow.
                if (this.submodes[this.submodeID].have_subframe_gain != 0) {
                    if (this.submodes[this.submodeID].have_subframe_gain == 3) {
                        int qe = VQFixedR.scal_quant(fine_gain, NbCodecFixedR.exc_gain_quant_scal3_bound);
                        bits.pack(qe, 3);
                        int g = NbCodecFixedR.exc_gain_quant_scal3[qe];
                        gc = (ol_gain >> 14) * g + (g * (ol_gain & 0x3fff) >> 14);
                    } else {
                        int qe = VQFixedR.scal_quant(fine_gain, NbCodecFixedR.exc_gain_quant_scal1_bound);
                        bits.pack(qe, 1);
                        int g = NbCodecFixedR.exc_gain_quant_scal1[qe];
                        gc = (ol_gain >> 14) * g + (g * (ol_gain & 0x3fff) >> 14);
                    }
                } else {
                    gc = ol_gain;
                }

                // The target is normalized by gc before the innovation search and the result is
                // multiplied back by gc, so the codebook works at unit scale.
                FiltersFixedR.signal_div(this.target, this.target, gc, this.subframeSize);

                this.submodes[this.submodeID].innovation.quant(this.target, this.interp_qlpc, this.bw_lpc1, this.bw_lpc2, this.lpcSize, this.subframeSize,
                                                      this.innov, this.syn_resp, bits, this.complexity, this.submodes[this.submodeID].double_codebook);

                FiltersFixedR.signal_mul(this.innov, this.innov, gc, this.subframeSize);

                for (int i = 0; i < this.subframeSize; i++) {
                    int value = (this.exc32[i] << 1) + this.innov[i] + 8192 >> 14;
                    if (value > 32767) {
                        value = 32767;
                    } else if (value < -32767) {
                        value = -32767;
                    }
                    this.excBuf[exc + i] = value;
                }

                // A second codebook pass codes what remains of the target at a raised scale; its
                // output is scaled by a fraction of gc and added to the first innovation.
                if (this.submodes[this.submodeID].double_codebook) {
                    FixedGeneric.speex_memset(this.innov2, 0, this.subframeSize);

                    for (int i = 0; i < this.subframeSize; i++) {
                        this.target[i] = FixedGeneric.K16_2_2_13 * this.target[i] + 4096 >> 13;
                    }

                    this.submodes[this.submodeID].innovation.quant(this.target, this.interp_qlpc, this.bw_lpc1, this.bw_lpc2,
                                                          this.lpcSize, this.subframeSize,
                                                          this.innov2, this.syn_resp, bits, this.complexity, false);

                    int tmp3 = FixedGeneric.K16_0_454545_15 * (gc >> 15)
                            + (FixedGeneric.K16_0_454545_15 * (gc & 0x7fff) >> 15);

                    FiltersFixedR.signal_mul(this.innov2, this.innov2, tmp3, this.subframeSize);

                    for (int i = 0; i < this.subframeSize; i++) {
                        this.innov[i] = this.innov[i] + this.innov2[i];
                    }
                }
            }

            // Recomputes the final excitation from the combined innovation, so the second codebook
            // pass is included; values are saturated to ±32767.
            for (int i = 0; i < this.subframeSize; i++) {
                int value = (this.exc32[i] << 1) + this.innov[i] + 8192 >> 14;
                if (value > 32767) {
                    value = 32767;
                } else if (value < -32767) {
                    value = -32767;
                }
                this.excBuf[exc + i] = value;
            }
            if (this.innov_rms_save != null) {
                    this.innov_rms_save[sub] = FiltersFixedR.compute_rms(this.innov, this.subframeSize);
            }

            // Synthesizes the coded subframe into swBuf with mem_sp. When complexity is nonzero,
            // the same samples are then weighted with mem_sw, so the next subframe's ringing
            // starts from the decoded signal.
            FiltersFixedR.iir_mem16(this.excBuf, exc, this.interp_qlpc, this.swBuf, ringingOffset, this.subframeSize, this.lpcSize, this.mem_sp);

            
            if (this.complexity != 0) {
                FiltersFixedR.filter_mem16(this.swBuf, ringingOffset, this.bw_lpc1, this.bw_lpc2, this.swBuf, ringingOffset, this.subframeSize, this.lpcSize, this.mem_sw);

            }

            ringingOffset += this.subframeSize;
        }

        // Coded frames store this frame's LSPs as the start point for the next frame's
        // interpolation.
        if (this.submodeID >= 1) {
            System.arraycopy(this.lsp, 0, this.old_lsp, 0, this.lpcSize);
            System.arraycopy(this.qlsp, 0, this.old_qlsp, 0, this.lpcSize);
        }

        if (this.submodeID == 1) {
            bits.pack(0, 4);
        }

        
        // Keeps the last subframe of input (from offset frameSize-subframeSize) as the next
        // frame's look-ahead.
        System.arraycopy(input, 2 * this.frameSize - windowSize,
                                                this.winBuf, 0, windowSize - this.frameSize);

        this.first = false;

        // The next frame's pitch search is bounded to the current frame after noise-coded or
        // mode-0 frames; otherwise it may reach into history.
        if (this.submodes[this.submodeID].innovation instanceof NoiseSearchFixedR ||
                this.submodeID == 0) {
            this.bounded_pitch = true;
        }else {
            this.bounded_pitch = false;
        }

        
        return 1;
    }

    @Override
    public int getEncodedFrameSize() {
        // Per-mode encoded size, looked up by the current submodeID.
        return NbCodecFixedR.NB_FRAME_SIZE[this.submodeID];
    }

    @Override
    public void setQuality(int quality) {
        // Quality is clamped to 0..10 and mapped to a submode; both submodeID and submodeSelect
        // take the result.
        if (quality < 0) {
            quality = 0;
        }
        if (quality > 10) {
            quality = 10;
        }
        this.submodeID = this.submodeSelect = NbCodecFixedR.NB_QUALITY_MAP[quality];
    }

    /**
     * VBR, VAD, DTX, ABR, relative quality and the float diagnostic arrays are not available here;
     * each of these accessors throws.
     */
    @Override
    public boolean getVbr() {
        throw new RuntimeException();
    }

    @Override
    public void setVbr(boolean vbr) {
        throw new RuntimeException();
    }

    @Override
    public int getBitRate() {
        // The rate is bits per frame times frames per second. For example, 8000 Hz, 160-sample
        // frames and 300 bits give 15000. A null submode counts 5 bits per frame: 8000*5/160 is
        // 250.
        if (this.submodes[this.submodeID] != null) {
            return (this.sampling_rate * this.submodes[this.submodeID].bits_per_frame) / this.frameSize;
        }else {
            return (this.sampling_rate * (3 + 2)) / this.frameSize;
        }
    }

    @Override
    public void setMode(int mode) {
        // Only negative modes are clamped; any value above zero is used as the submodeID index
        // unchanged.
        if (mode < 0) {
            mode = 0;
        }
        this.submodeSelect = mode;
        this.submodeID = this.submodeSelect;
    }

    @Override
    public int getMode() {
        return this.submodeID;
    }

    @Override
    public void setBitRate(int bitRate) {
        // Tries qualities from 10 down and keeps the first whose rate does not exceed bitRate. If
        // none fits, the loop ends with quality 0 set.
        for (int i = 10; i >= 0; i--) {
            setQuality(i);
            if (getBitRate() <= bitRate) {
                return;
            }
        }
    }

    @Override
    public void setComplexity(int complexity) {
        // Complexity is clamped to 0..10. Zero halves the impulse response length and changes how
        // mem_sw is updated in encode.
        if (complexity < 0) {
            complexity = 0;
        }
        if (complexity > 10) {
            complexity = 10;
        }
        this.complexity = complexity;
    }

    @Override
    public int getComplexity() {
        return this.complexity;
    }

    @Override
    public int getSamplingRate() {
        return this.sampling_rate;
    }

    /**
     * Only changes the rate reported by getBitRate; the coding itself does not read it.
     */
    @Override
    public void setSamplingRate(int sampleRate) {
        this.sampling_rate = sampleRate;

    }

    @Override
    public int getLookAhead() {
        // The look-ahead is windowSize-frameSize, which is one subframe.
        return this.windowSize - this.frameSize;
    }

    @Override
    public float getVbrQuality() {
        throw new RuntimeException();
    }

    @Override
    public void setVbrQuality(float quality) {
        throw new RuntimeException();
    }

    @Override
    public float[] getPiGain() {
        throw new RuntimeException();
    }

    @Override
    public float[] getExc() {
        throw new RuntimeException();
    }

    @Override
    public float[] getInnov() {
        throw new RuntimeException();
    }

    @Override
    public boolean getVad() {
        throw new RuntimeException();
    }

    @Override
    public void setVad(boolean vad) {
        throw new RuntimeException();
    }

    @Override
    public boolean getDtx() {
        throw new RuntimeException();
    }

    @Override
    public void setDtx(boolean dtx) {
        throw new RuntimeException();
    }

    @Override
    public void setAbr(int abr) {
        throw new RuntimeException();
    }

    @Override
    public int getAbr() {
        throw new RuntimeException();
    }

    @Override
    public int getFrameSize() {
        return frameSize;
    }

    @Override
    public float getRelativeQuality() {
        throw new RuntimeException();
    }
}
