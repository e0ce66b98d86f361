/*
 * Int version of NoiseSearchFixed. quant packs no bits, adds the residual shifted left by 8 into
 * exc and zeroes target, while unquant overwrites exc with noise shifted left by 14.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class NoiseSearchFixedR extends CbSearchFixedR {
    public void quant(final int[] target, final int[] ak, final int[] awk1, final int[] awk2, final int p, final int nsf, final int[] exc, final int[] r, final Bits bits, final int complexity, final boolean update_target) {
        int[] res = new int[nsf];
        FiltersFixedR.residue_percep_zero16(target, ak, awk1, awk2, res, nsf, p);

        for(int i = 0; i < nsf; ++i) {
            exc[i] += res[i] << 8;
        }

        FixedGeneric.speex_memset(target, 0, nsf);
    }

    public void unquant(final int[] exc, final int nsf, final Bits bits, int[] seed) {
        // excitation is pseudo-random noise
        for(int i = 0; i < nsf; ++i) {
            // seed is passed as an array so speex_rand can carry its state from one call to the
            // next.
            exc[i] = speex_rand(1, seed) << 14;
        }

    }
}
