/*
 * Holds the narrowband tables and builds the table of sub-modes, each pairing an LSP quantizer, a
 * pitch predictor and an innovation search. nbinit fills the submodes array and selects sub-mode 5
 * before calling the subclass's init with 160-sample frames, 40-sample subframes, order 10 and a
 * pitch range of 17 to 144.
 */
package org.brivarel.speex.fixed;

public abstract class NbCodecFixed extends MathApprox implements CodebookFixed {
	
	protected abstract void init(
		int frameSize,
		int subframeSize,
		int lpcSize,
		int bufSize,
		int pitchStart,
		int pitchEnd,
		short gamma1,
		short gamma2,
		short lpc_floor
	);
	public static final short HIGHPASS_NARROWBAND =    0,
    HIGHPASS_WIDEBAND    = 2,
    HIGHPASS_INPUT       = 0,
    HIGHPASS_OUTPUT      = 1,
    HIGHPASS_IRS         = 4;

	public static final int NB_ENC_STACK=32000;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;


	/**
	 * 32 values rising steadily.
	 */
	public static final int
	[] ol_gain_table = {
		18900,25150,33468,44536,59265,78865,104946,139653,185838,247297,
		329081,437913,582736,775454,1031906,1373169,1827293,2431601,3235761,
		4305867,5729870,7624808,10146425,13501971,17967238,23909222,31816294,
		42338330,56340132,74972501,99766822,132760927
    };

	/**
	 * Each scalar table has one bound fewer than levels, and every bound lies between two
	 * neighbouring levels, e.g. 14385 between 11546 and 17224.
	 */
	public static final short
	exc_gain_quant_scal3_bound[] = {
		1841, 3883, 6051, 8062, 10444, 13580, 18560
		},

		exc_gain_quant_scal3[] = {
		 1002, 2680, 5086, 7016, 9108, 11781, 15380, 21740
		},

		exc_gain_quant_scal1_bound[] = {
		14385
		},

		exc_gain_quant_scal1[] = {
		11546, 17224
		};

	/**
	 * Eleven entries, each naming one of the populated sub-mode slots 1 to 8.
	 */
	public static final int NB_QUALITY_MAP[] = {
		1, 8, 2, 3, 3, 4, 4, 5, 5, 6, 7
	};

	/** Frame size in bits of each sub-mode */
	public static final int NB_FRAME_SIZE[] = {
		5, 43, 119, 160, 220, 300, 364, 492, 79, 1, 1, 1, 1, 1, 1, 1
	};

	protected int submodeID;
	protected SubModeFixed[] submodes;

	/** Initialisation of the NB mode */
	public void nbinit() {
		submodes = buildNbSubModes();
		this.submodeID = 5;

		init(160, 40, 10, 640, 17, 144, FixedGeneric.CAST16(29491), FixedGeneric.CAST16(19661), FixedGeneric.K16_0_0002_15);
	}
	
	protected static SubModeFixed[] buildNbSubModes() {
		Ltp3TapFixed ltp         = new Ltp3TapFixed  (CodebookFixed.gain_cdbk_nb, 7, 7);
		Ltp3TapFixed ltp_lbr_0   = new Ltp3TapFixed  (CodebookFixed.gain_cdbk_lbr, 5, 0);
		Ltp3TapFixed ltp_lbr_7   = new Ltp3TapFixed  (CodebookFixed.gain_cdbk_lbr, 5, 7);
		// Built with the same arguments as ltp_lbr_7.
		Ltp3TapFixed ltp_lbr_15  = new Ltp3TapFixed  (CodebookFixed.gain_cdbk_lbr, 5, 7);
		LtpForcedPitchFixed   pitch       = new LtpForcedPitchFixed();
	  NoiseSearchFixed      noise       = new NoiseSearchFixed();
	  SplitShapeSearchFixed  sb10_16     = new SplitShapeSearchFixed (40, 10, 4, exc_10_16_table, 4, false);
	  SplitShapeSearchFixed  sb10_32     = new SplitShapeSearchFixed (40, 10, 4, exc_10_32_table, 5, false);
	  SplitShapeSearchFixed  sb5_64      = new SplitShapeSearchFixed (40, 5, 8, exc_5_64_table, 6, false);
	  SplitShapeSearchFixed  sb8_128     = new SplitShapeSearchFixed (40, 8, 5, exc_8_128_table, 7, false);
	  SplitShapeSearchFixed  sb5_256     = new SplitShapeSearchFixed (40, 5, 8, exc_5_256_table, 8, false);
	  SplitShapeSearchFixed  sb20_32     = new SplitShapeSearchFixed (40, 20, 2, exc_20_32_table, 5, false);
	  NbLspQuantFixed        sb_nbLsp     = new NbLspQuantFixed();
	  LbrLspQuantFixed       sb_lbrLsp    = new LbrLspQuantFixed();
	  
	  // Slots 0 and 9 to 15 stay null; NB_SUBMODE_BITS of 4 gives these 16 indices.
	  SubModeFixed submodes[] = new SubModeFixed[16];
	  
	  // The last argument of each entry equals its NB_FRAME_SIZE value, and the same predictor
	  // objects are shared between entries.
	  submodes[1] = new SubModeFixed(0,1,0,false,  sb_lbrLsp, pitch,     noise,   43);
	  submodes[2] = new SubModeFixed(0,0,0,false,  sb_lbrLsp, ltp_lbr_0,   sb10_16,119);
	  submodes[3] = new SubModeFixed(-1,0,1,false, sb_lbrLsp, ltp_lbr_7,   sb10_32,160);
	  submodes[4] = new SubModeFixed(-1,0,1,false, sb_lbrLsp, ltp_lbr_15,  sb8_128, 220);
	  submodes[5] = new SubModeFixed(-1,0,3,false, sb_nbLsp,  ltp,         sb5_64,     300 );
	  submodes[6] = new SubModeFixed(-1,0,3,false, sb_nbLsp,  ltp,         sb5_256,   364);
	  submodes[7] = new SubModeFixed(-1,0,3,true, sb_nbLsp,  ltp,         sb5_64,     492);
	  submodes[8] = new SubModeFixed(0,1,0,false,  sb_lbrLsp, pitch,   sb20_32,   79);
	  
	  return submodes;
	}
}
