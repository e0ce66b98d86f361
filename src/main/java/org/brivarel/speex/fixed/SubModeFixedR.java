/*
 * Holds the settings of one coding mode with the R quantizer, predictor and codebook search types,
 * plus pitch and gain flags and bits per frame. The constructor sets every field but the int
 * comb_gain, which stays 0 until assigned.
 */
package org.brivarel.speex.fixed;

public class SubModeFixedR
{
    public int comb_gain;

    public int lbr_pitch;

    public int forced_pitch_gain;

    public int have_subframe_gain;

    public boolean double_codebook;

    public LspQuantFixedR lspQuant;

    public LtpFixedR ltp;

    public CbSearchFixedR innovation;

    public int bits_per_frame;


    public SubModeFixedR( int lbr_pitch, int forced_pitch_gain, int have_subframe_gain, boolean double_codebook, LspQuantFixedR lspQuant, LtpFixedR ltp, CbSearchFixedR innovation, int bits_per_frame )
    {
        this.lbr_pitch = lbr_pitch;
        this.forced_pitch_gain = forced_pitch_gain;
        this.have_subframe_gain = have_subframe_gain;
        this.double_codebook = double_codebook;
        this.lspQuant = lspQuant;
        this.ltp = ltp;
        this.innovation = innovation;
        this.bits_per_frame = bits_per_frame;
    }
}
