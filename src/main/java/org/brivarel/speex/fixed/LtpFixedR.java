/*
 * Supplies the int-array helpers for a pitch predictor whose quant and unquant steps are left to
 * subclasses. inner_prod and pitch_xcorr form dot products four samples at a time, shifting each
 * four-product sum right by 6. open_loop_nbest_pitch combines them with a running energy to rank
 * lags by squared normalized correlation. The last two helpers reduce three gains to a single
 * value.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public abstract class LtpFixedR extends MathApproxR {

	public abstract int quant(int[] target, int[] sw, int sws,
		int[] ak, int[] awk1, int[] awk2, int[] exc, int start, int end,
		int pitch_coef, int p, int nsf, Bits bits, int[] exc2, int exc2_ptr,
		int[] r, int complexity, int cdbk_offset, int plc_tuning, int[] cumul_gain);

	public abstract void unquant(int[] exc, int exc_ptr, int[] exc2, int pitch,
		int end, int pitch_coef, int nsf, int[] pitch_val, int[] gain_val,
		Bits bits, int count_lost, int subframe_offset, int last_pitch_gain, int cumul_gain);

	/**
	 * Only len/4 whole groups are summed, so trailing samples are ignored: len 10 covers 8
	 * samples. Each group is shifted before it is added, so the result is close to the exact sum
	 * divided by 64.
	 */
	public static int inner_prod(int[] x, int x_ptr, int[] y, int y_ptr, int len) {
		int sum = 0;
		len >>= 2;
		while ((len--) > 0) {
			int part1 = x[x_ptr++] * y[y_ptr++] + x[x_ptr++] * y[y_ptr++];
			int part2 = x[x_ptr++] * y[y_ptr++] + x[x_ptr++] * y[y_ptr++];
			sum += part1 + part2 >> 6;
		}

		return sum;
	}

	public static void pitch_xcorr(int[] _x, int x_ptr, int[] _y, int y_ptr,
		int[] corr, int len, int nb_pitch)
	{
		/* Unrolled version of the pitch correlation */
		int i;

		len >>= 2;
		while ((nb_pitch--) > 0){
			int inner_sum = 0;
			int x_inner_ptr = x_ptr;
			// Each lag reads y one sample further on, but stores at corr[nb_pitch] after the
			// countdown, so the first lag fills the last slot and the last lag fills corr[0].
			int y_inner_ptr = y_ptr++;

			for (i = len; i > 0; i--) {
				int part1 = _x[x_inner_ptr++] * _y[y_inner_ptr++]
				+ _x[x_inner_ptr++] * _y[y_inner_ptr++];
				int part2 = _x[x_inner_ptr++] * _y[y_inner_ptr++]
				+ _x[x_inner_ptr++] * _y[y_inner_ptr++];

				inner_sum += part1 + part2 >> 6;
			}

			corr[nb_pitch] = inner_sum;
		}
	}

	/** Finds the N best pitch values and, if gain is given, their open-loop gains */
	public static void open_loop_nbest_pitch(int[] sw, int start, int min_pitch,
		int max_pitch, int frame_size, int[] nbest, int[] gain,
		int N)
	{
		int i, j, k;
		int[] corr16 = new int[max_pitch - min_pitch + 1];
		int[] nrj16 = new int[max_pitch - min_pitch + 1];
		int[] corr = new int[max_pitch - min_pitch + 1];
		int[] best_score = new int[N];
		int[] best_ener = new int[N];
		int maxVal;
		int maxShift=0;
		int E;

		for (i = 0; i < N; i++)
		{
			best_score[i] = -1;
			best_ener[i] = 0;
			nbest[i] = min_pitch;
		}

		// If any sample from max_pitch before start to the frame end exceeds 16383 in magnitude,
		// the whole span is halved in place so products stay in range, then shifted back left
		// after the correlations.
		for (i = -max_pitch; i < frame_size; i++) {
			if (sw[start + i] < 0) {
				if (-sw[start + i] > 16383) {
					maxShift = 1;
					break;
				}
			} else if (sw[start + i] > 16383) {
				maxShift = 1;
				break;
			}
		}
		if (maxShift != 0) {
			for (i = -max_pitch; i < frame_size; i++)
				sw[start + i] >>= 1;
		}

		/* Energy of each pitch candidate, updated incrementally */
		corr[0] = inner_prod(sw, start - min_pitch,
			sw, start - min_pitch, frame_size);
		E = inner_prod(sw, start,
			sw, start, frame_size);
		// Slides the energy window one sample further back per lag, adding the sample entering at
		// the front and subtracting the one leaving at the end; truncating shifts can push it
		// below zero, hence the clamp.
		for (i = min_pitch; i < max_pitch; i++) {
			corr[i - min_pitch + 1] = corr[i - min_pitch]
				+ (sw[start - i - 1] * sw[start - i - 1] >> 6)
				- (sw[start - i + frame_size - 1] * sw[start - i + frame_size - 1] >> 6);

			if (corr[i - min_pitch + 1] < 0)
				corr[i - min_pitch + 1] = 0;
		}

		int shift = FiltersFixedR.normalize16(corr, nrj16, 32766, max_pitch - min_pitch + 1);

		// The energies already sit in nrj16, so corr is reused for cross-correlations, with corr[i
		// - min_pitch] belonging to lag i.
		pitch_xcorr(sw, start,sw, start - max_pitch, corr, frame_size, max_pitch - min_pitch + 1);

		/* Normalize to 180 so we can square it and it still fits in 16 bits */
		int corrShift = FiltersFixedR.normalize16(corr, corr16, 180, max_pitch - min_pitch + 1);
		if (maxShift != 0) {
			for (i = -max_pitch; i < frame_size; i++)
				sw[start + i] <<= 1;
		}

		for (i = min_pitch; i <= max_pitch; i++)
		{
			int num;
			int den;

			num = corr16[i - min_pitch] * corr16[i - min_pitch];
			den = nrj16[i - min_pitch] + 1;

			// Ratios num/den are compared by cross-multiplying; empty slots hold score -1 and
			// energy 0, so any candidate with positive den beats them.
			if (best_ener[N-1] * num > best_score[N-1] * den)
			{
				best_score[N-1] = num;
				best_ener[N-1] = den;
				nbest[N-1] = i;

				/* Keep the candidates sorted by decreasing score */
				for (k = 0; k < N - 1; k++)
				{
					// The entry first replaces the last slot, then moves up to the first slot it
					// beats, pushing weaker ones down.
					if (best_ener[k] * num > best_score[k] * den)
					{
						for (j = N-1; j > k; j--) {
							best_score[j] = best_score[j - 1];
							best_ener[j] = best_ener[j - 1];
							nbest[j] = nbest[j - 1];
						}
						best_score[k] = num;
						best_ener[k] = den;
						nbest[k] = i;
						break;
					}
				}

			}
		}

		if (gain != null) {
			/* Compute open-loop gain */
			for (k = 0; k < N; k++)
			{
				i = nbest[k];
				// The +10 keeps the divisor above zero; a negative ratio yields gain 0.
				maxVal = (corr16[i - min_pitch] << corrShift) / ((MathApproxR.spx_sqrt(E) * MathApproxR.spx_sqrt(nrj16[i - min_pitch] << shift) >> 6) + 10);
				if (maxVal < 0)
					maxVal = 0;
				gain[k] = maxVal;
			}
		}
	}

	/**
	 * Pitch times each gain weighted by C0 to C2, minus pairwise and squared gain products
	 * weighted by C3 to C8.
	 */
	public static int compute_pitch_error(Ltp3TapFixedR.C16Type C, int g0, int g1, int g2, int pitch) {
		int gain_sum;
		gain_sum = g0 * pitch * C.C0
		 + g1 * pitch * C.C1
		 + g2 * pitch * C.C2
		 - g0 * g1 * C.C3
		 - g2 * g1 * C.C4
		 - g2 * g0 * C.C5
		 - g0 * g0 * C.C6
		 - g1 * g1 * C.C7
		 - g2 * g2 * C.C8;
		return gain_sum;
	}

	public static int gain_3tap_to_1tap(int g[]) {
		int tmp = g[1];
		if (tmp < 0) {
			tmp = -tmp;
		}
		// Negative outer taps count as -(g >> 1): for g = {-5, 10, 6} the result is 10 + 3 + 6 =
		// 19.
		return (tmp + (g[0] > 0 ? g[0] : -(g[0] >> 1))
			      + (g[2] > 0 ? g[2] : -(g[2] >> 1)));
	}
}
