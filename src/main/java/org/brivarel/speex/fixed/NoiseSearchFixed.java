/*
 * Handles the excitation without writing any codebook bits. quant adds a filtered residual of the
 * target into the excitation and clears the target, while unquant fills the excitation with
 * pseudo-random noise.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class NoiseSearchFixed extends CbSearchFixed {
    public void quant(final short[] target, final short[] ak, final short[] awk1, final short[] awk2, final int p, final int nsf, final int[] exc, final short[] r, final Bits bits, final int complexity, final boolean update_target) {
        short[] res = new short[nsf];
        FiltersFixed.residue_percep_zero16(target, ak, awk1, awk2, res, nsf, p);

        for(int i = 0; i < nsf; ++i) {
            // Adds to exc rather than overwriting it, so values the caller already placed there
            // are kept.
            exc[i] += FixedGeneric.SHL32(FixedGeneric.EXTEND32(res[i]), 8);
        }

        FixedGeneric.speex_memset(target, FixedGeneric.CAST16(0), nsf);
    }

    public void unquant(final int[] exc, final int nsf, final Bits bits, int[] seed) {
        // excitation is pseudo-random noise
        for(int i = 0; i < nsf; ++i) {
            exc[i] = FixedGeneric.SHL32(FixedGeneric.EXTEND32(speex_rand((short) 1, seed)), 14);
        }

    }
}
