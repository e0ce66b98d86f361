/*
 * Sets up the narrowband fixed-point codec. nbinit fills the sixteen submode slots from
 * buildNbSubModes, picks submode 5 as the starting one, and passes the narrowband frame, subframe,
 * LPC, buffer and pitch sizes to the subclass through the abstract init. Each submode pairs an LSP
 * quantizer, a pitch predictor and an excitation search. nbinit must run before submodes or
 * submodeID are read, since only it sets them.
 */
package org.brivarel.speex.fixed;

public abstract class NbCodecFixedR extends MathApproxR implements CodebookFixed {
   protected int submodeID;
   protected SubModeFixedR[] submodes;
   /**
    * Four bits give 2^4 = 16 values, matching NB_SUBMODES and the length of the submode array.
    */
   public static final int NB_SUBMODE_BITS = 4;
   public static final int HIGHPASS_INPUT = 0;
   public static final int HIGHPASS_OUTPUT = 1;
   public static final int HIGHPASS_NARROWBAND = 0;
   public static final int HIGHPASS_WIDEBAND = 2;
   public static final int HIGHPASS_IRS = 4;
   /**
    * Holds 32 increasing entries, each about 4/3 of the one before (25150 / 18900 ≈ 1.33).
    */
   public static final int[] ol_gain_table = new int[]{18900, 25150, 33468, 44536, 59265, 78865, 104946, 139653, 185838, 247297, 329081, 437913, 582736, 775454, 1031906, 1373169, 1827293, 2431601, 3235761, 4305867, 5729870, 7624808, 10146425, 13501971, 17967238, 23909222, 31816294, 42338330, 56340132, 74972501, 99766822, 132760927};
   /**
    * Each bound is the midpoint of two neighbouring levels, e.g. (1002 + 2680) / 2 = 1841, so
    * there are seven bounds for eight levels; scal1 follows the same rule with (11546 + 17224) / 2
    * = 14385.
    */
   public static final int[] exc_gain_quant_scal3_bound = new int[]{1841, 3883, 6051, 8062, 10444, 13580, 18560};
   public static final int[] exc_gain_quant_scal3 = new int[]{1002, 2680, 5086, 7016, 9108, 11781, 15380, 21740};
   public static final int[] exc_gain_quant_scal1_bound = new int[]{14385};
   public static final int[] exc_gain_quant_scal1 = new int[]{11546, 17224};
   /**
    * Has eleven entries, for qualities 0 to 10, and every value is one of the submode slots 1 to 8
    * that buildNbSubModes fills.
    */
   public static final int NB_QUALITY_MAP[] = new int[]{1, 8, 2, 3, 3, 4, 4, 5, 5, 6, 7};
   /**
    * Entries 1 to 8 equal the last argument of the submode at the same index, e.g. 300 for submode
    * 5, so keep both in step.
    */
   public static final int[] NB_FRAME_SIZE = new int[]{5, 43, 119, 160, 220, 300, 364, 492, 79, 1, 1, 1, 1, 1, 1, 1};
   public static final int NB_SUBMODES = 16;
   public static final int NB_ENC_STACK = 32000;

    public void nbinit() {
        this.submodes = buildNbSubModes();
        this.submodeID = 5;
        this.init(160, 40, 10, 640, 17, 144, 29491, 19661, FixedGeneric.K16_0_0002_15);
    }

    protected static SubModeFixedR[] buildNbSubModes() {
        Ltp3TapFixedR ltp = new Ltp3TapFixedR(CodebookFixed.gain_cdbk_nb, 7, 7);
        Ltp3TapFixedR ltpLbr1 = new Ltp3TapFixedR(CodebookFixed.gain_cdbk_lbr, 5, 0);
        Ltp3TapFixedR ltpLbr2 = new Ltp3TapFixedR(CodebookFixed.gain_cdbk_lbr, 5, 7);
        Ltp3TapFixedR ltpLbr3 = new Ltp3TapFixedR(CodebookFixed.gain_cdbk_lbr, 5, 7);
        LtpForcedPitchFixedR forcedPitch = new LtpForcedPitchFixedR();
        NoiseSearchFixedR noise = new NoiseSearchFixedR();
        SplitShapeSearchFixedR shape10_16 = new SplitShapeSearchFixedR(40, 10, 4, CodebookFixed.exc_10_16_table, 4, false);
        SplitShapeSearchFixedR shape10_32 = new SplitShapeSearchFixedR(40, 10, 4, CodebookFixed.exc_10_32_table, 5, false);
        SplitShapeSearchFixedR shape5_64 = new SplitShapeSearchFixedR(40, 5, 8, CodebookFixed.exc_5_64_table, 6, false);
        SplitShapeSearchFixedR shape8_128 = new SplitShapeSearchFixedR(40, 8, 5, CodebookFixed.exc_8_128_table, 7, false);
        SplitShapeSearchFixedR shape5_256 = new SplitShapeSearchFixedR(40, 5, 8, CodebookFixed.exc_5_256_table, 8, false);
        SplitShapeSearchFixedR shape20_32 = new SplitShapeSearchFixedR(40, 20, 2, CodebookFixed.exc_20_32_table, 5, false);
        NbLspQuantFixedR lspNb = new NbLspQuantFixedR();
        LbrLspQuantFixedR lspLbr = new LbrLspQuantFixedR();
        // Slot 0 and slots 9 to 15 stay null. Submodes 5, 6 and 7 share one Ltp3TapFixedR, and
        // submodes 5 and 7 share shape5_64.
        SubModeFixedR[] rs = new SubModeFixedR[16];
        rs[1] = new SubModeFixedR(0, 1, 0, false, lspLbr, forcedPitch, noise, 43);
        rs[2] = new SubModeFixedR(0, 0, 0, false, lspLbr, ltpLbr1, shape10_16, 119);
        rs[3] = new SubModeFixedR(-1, 0, 1, false, lspLbr, ltpLbr2, shape10_32, 160);
        rs[4] = new SubModeFixedR(-1, 0, 1, false, lspLbr, ltpLbr3, shape8_128, 220);
        rs[5] = new SubModeFixedR(-1, 0, 3, false, lspNb, ltp, shape5_64, 300);
        rs[6] = new SubModeFixedR(-1, 0, 3, false, lspNb, ltp, shape5_256, 364);
        rs[7] = new SubModeFixedR(-1, 0, 3, true, lspNb, ltp, shape5_64, 492);
        rs[8] = new SubModeFixedR(0, 1, 0, false, lspLbr, forcedPitch, shape20_32, 79);
        return rs;
    }

    protected abstract void init(int frameSize, int subframeSize, int lpcSize, int bufSize, int pitchStart, int pitchEnd, int gamma1, int gamma2, int lpcFloor);
}
