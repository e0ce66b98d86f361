package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class LtpForcedPitchFixedR extends LtpFixedR {

	@Override
	public int quant(
		int[] target,                 /* Target vector */
		int[] sw,
		int sws,
        int[] ak,                     /* LPCs for this subframe */
        int[] awk1,                   /* Perceptually-weighted LPCs for this subframe */
        int[] awk2,                   /* Perceptually-weighted LPCs for this subframe */
		int[] exc,
		int start,                      /* Pitch to use */
		int end,
		int pitch_coef,                 /* Pitch gain, limited to 63 */
		int p,                          /* Number of LPC coeffs */
		int nsf,                        /* Number of samples in subframe */
		Bits bits,
		int[] exc2,                   /* Past excitation */
		int exc2_ptr,
		int[] r,
		int complexity,
		int cdbk_offset,
		int plc_tuning,
		int[] cumul_gain
		)
	{
		int[] tmp = new int[nsf];
		int pitch_gain = pitch_coef > 63 ? 63 : pitch_coef;

		int j=0;
		int i;
		// Int version of the short variant; the two must be changed together.
		for(i =0;i<nsf && i<start; i++){
			exc[i]=(pitch_gain << 7) * exc2[exc2_ptr+i-start];
		}

		for(;i<nsf; i++){
			/* Q15 product of a 16-bit gain and a 32-bit sample */
			int g = pitch_gain << 9;
			int e = exc[i-start];
			// e is split into its high part and low 15 bits so that g*e never needs more than 32
			// bits. Example: g = 32256, e = 40000 gives 32256 + 7119 = 39375, which equals
			// 40000*32256/32768.
			exc[i]=(e >> 15) * g + (g * (e & 0x7fff) >> 15);
		}

		for(int k=0;k<nsf;k++)
			tmp[k]=exc[k] + 4096 >> 13;
		FiltersFixedR.syn_percep_zero16(tmp, ak, awk1, awk2, tmp, nsf, p);
		// The clamp to ±32700 keeps target within 16-bit range.
		for(;j<nsf;j++){
			int diff = target[j] - tmp[j];
			if (diff > 32700) {
				diff = 32700;
			} else if (diff < -32700) {
				diff = -32700;
			}
			target[j]=diff;
		}

		return start;

	}

	/** Unquantize adaptive codebook and update the excitation */
	@Override
	public void unquant(
		int[] exc,
		int exc_ptr,
		int[] exc2,
		int pitch,                      /* Pitch to use */
		int end,
		int pitch_coef,                 /* Pitch gain, limited to 63 */
		int nsf,                        /* Number of samples in subframe */
		int[] pitch_val,
		/*out*/  int[] gain_val,
		Bits bits,
		int count_lost,
		int subframe_offset,
		int last_pitch_gain,
		int  cumul_gain
		)
	{
		// pitch_val and gain_val below carry the pitch and the capped gain as the centre of three
		// taps.
		if (pitch_coef > 63)
			pitch_coef = 63;
		for (int i=0;i<nsf;i++) {
			exc2[i]=exc[exc_ptr+i-pitch] * (pitch_coef << 7);
			exc[exc_ptr+i]=exc2[i] + 4096 >> 13;
		}

		pitch_val[0]=pitch;
		gain_val[2] = 0;
		gain_val[0] = 0;
		gain_val[1] = pitch_coef;
	}
}
