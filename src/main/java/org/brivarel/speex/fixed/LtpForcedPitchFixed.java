package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class LtpForcedPitchFixed extends LtpFixed {

	@Override
	public int quant(
		short[] target,                 /* Target vector */
		short[] sw,
		int sws,
        short[] ak,                     /* LPCs for this subframe */
        short[] awk1,                   /* Perceptually-weighted LPCs for this subframe */
        short[] awk2,                   /* Perceptually-weighted LPCs for this subframe */
		int[] exc,
		int start,                      /* Pitch to use */
		int end,
		short pitch_coef,               /* Pitch gain, limited to 63 */
		int p,                          /* Number of LPC coeffs */
		int nsf,                        /* Number of samples in subframe */
		Bits bits,
		short[] exc2,                   /* Past excitation */
		int exc2_ptr,
		short[] r,
		int complexity,
		int cdbk_offset,
		int plc_tuning,
		int[] cumul_gain
		)
	{
		short tmp[] = new short[nsf];
		// The gain is capped at 63, as in unquant, so encoder and decoder scale the excitation
		// alike.
		short pitch_gain = pitch_coef > 63 ? 63 : pitch_coef;

		int j=0;
		int i;
		// Samples whose lag reaches before this subframe come from exc2. Once i >= start, the loop
		// below repeats samples already written in exc, which happens when the pitch is shorter
		// than nsf.
		for(i =0;i<nsf && i<start; i++){
			exc[i]=
			FixedGeneric.MULT16_16(
				FixedGeneric.SHL16(pitch_gain, 7),
				exc2[exc2_ptr+i-start]
			   );
		}

		for(;i<nsf; i++){
			exc[i]=
			FixedGeneric.MULT16_32_Q15(
				FixedGeneric.SHL16(pitch_gain, 9),
				exc[i-start]
			   );
		}

		// The excitation is rounded back by 13 bits, filtered in place with zero state, then
		// subtracted from target. The difference is clamped to ±32700.
		for(int k=0;k<nsf;k++)
			tmp[k]=FixedGeneric.EXTRACT16(FixedGeneric.PSHR32(exc[k], 13));
		FiltersFixed.syn_percep_zero16(tmp, ak, awk1, awk2, tmp, nsf, p);
		for(;j<nsf;j++){
			target[j]=
			FixedGeneric.EXTRACT16(
				FixedGeneric.SATURATE(
					FixedGeneric.SUB32(
						FixedGeneric.EXTEND32(target[j]),
						FixedGeneric.EXTEND32(tmp[j])
					),32700
				)
			);
		}

		// The forced pitch is returned unchanged, and nothing is written to bits.
		return start;

	}

	/** Unquantize adaptive codebook and update the excitation */
	@Override
	public void unquant(
		short[] exc,
		int exc_ptr,
		int[] exc2,
		int pitch,                      /* Pitch to use */
		int end,
		short pitch_coef,               /* Pitch gain, limited to 63 */
		int nsf,                        /* Number of samples in subframe */
		int[] pitch_val,
		/*out*/  short[] gain_val,
		Bits bits,
		int count_lost,
		int subframe_offset,
		short last_pitch_gain,
		int  cumul_gain
		)
	{
		// Same cap of 63 as in quant. gain_val holds only the centre tap, with the outer taps
		// zeroed.
		if (pitch_coef > 63)
			pitch_coef = 63;
		for (int i=0;i<nsf;i++) {
			exc2[i]=FixedGeneric.MULT16_16(exc[exc_ptr+i-pitch], FixedGeneric.SHL16(pitch_coef, 7));
			exc[exc_ptr+i]=FixedGeneric.EXTRACT16(FixedGeneric.PSHR32(exc2[i], 13));
		}

		pitch_val[0]=pitch;
		gain_val[2] = 0;
		gain_val[0] = 0;
		gain_val[1] = pitch_coef;
	}
}
