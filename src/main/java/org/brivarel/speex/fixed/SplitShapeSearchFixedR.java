/*
 * Searches a shape codebook split into equal subvectors for the excitation that best matches a
 * weighted target, packs the chosen indexes into Bits, and rebuilds the excitation from them in
 * unquant. quant caps and scales the complexity, then either runs split_cb_search_shape_sign_N1 as
 * one greedy pass or keeps several candidate paths per subvector in a beam search. Both searches
 * filter every codeword through r with compute_weighted_codebook, rank entries with VQFixedR, and
 * subtract each choice's tail from later samples with target_update. Encoder and decoder both
 * scale codebook bytes by 2^9, so the excitation quant builds equals what unquant decodes.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class SplitShapeSearchFixedR extends CbSearchFixedR
{
    /**
     * Upper bound applied to the complexity argument of quant before it is scaled down to a path
     * count.
     */
    public static final int MAX_COMPLEXITY = 10;

    /**
     * Left shift that turns a codebook byte into an excitation sample in unquant; quant uses the
     * same literal 9, so both sides produce the same excitation.
     */
    private static int SIG_SHIFT_MINUS_5 = 9;

    private int subframesize;

    private int subvect_size;

    private int nb_subvect;

    private byte[] shape_cb;

    private int shape_bits;

    private boolean have_sign;

    /**
     * Codebook indexes read by unquant in signed mode; overwritten on every call.
     */
    private int[] ind;

    /**
     * Sign bits read by unquant, one per subvector; 0 uses the codeword as is, any other value
     * negates it.
     */
    private int[] signs;

    private int shape_cb_size;

    private long[][] ot;

    private long[][] nt;

    private int[][] oind;

    private int[][] nind;

    private long[] t;

    private long[] e;

    private long[] r2;

    private long[] E;


    /**
     * shape_cb must hold (1 << shape_bits) * subvect_size bytes, one codeword after another,
     * because indexes up to (1 << shape_bits) - 1 are multiplied by subvect_size to find a
     * codeword.
     */
    public SplitShapeSearchFixedR( int subframesize, int subvect_size, int nb_subvect, byte[] shape_cb, int shape_bits, boolean have_sign )
    {
        this.subframesize = subframesize;
        this.subvect_size = subvect_size;
        this.nb_subvect = nb_subvect;
        this.shape_cb = shape_cb;
        this.shape_bits = shape_bits;
        this.have_sign = have_sign;
        this.ind = new int[nb_subvect];
        this.signs = new int[nb_subvect];
        this.shape_cb_size = 1 << shape_bits;
        this.ot = new long[MAX_COMPLEXITY][subframesize];
        this.nt = new long[MAX_COMPLEXITY][subframesize];
        this.oind = new int[MAX_COMPLEXITY][nb_subvect];
        this.nind = new int[MAX_COMPLEXITY][nb_subvect];
        this.t = new long[subframesize];
        this.e = new long[subframesize];
        this.r2 = new long[subframesize];
        this.E = new long[shape_cb_size];
        this.ind = new int[nb_subvect];
        this.signs = new int[nb_subvect];
    }


    @Override
    public void quant( int[] target, int[] lpc, int[] awk1, int[] awk2, int p, int length, int[] exc, int[] r, Bits bits, int complexity, boolean update_target )
    {
        // The number of kept paths is two thirds of the capped complexity, rounded down and at
        // least 1: 10 gives 6, 4 gives 2, and 2 gives 1.
        complexity = complexity > MAX_COMPLEXITY ? MAX_COMPLEXITY : complexity;
        complexity = complexity * 2 / 3;
        if ( complexity < 1 )
            complexity = 1;
        // One path means one greedy choice per subvector, which split_cb_search_shape_sign_N1
        // performs directly.
        if ( complexity == 1 )
        {
            this.split_cb_search_shape_sign_N1( target, lpc, awk1, awk2, p, length, exc, r, bits, update_target );
            return;
        }
        // resulting_vector holds the remaining target of each old path and resulting_vector2
        // receives the new paths, the two being swapped after each subvector; the index arrays
        // record each path's codebook choices so far.
        int[][] resulting_vector = new int[complexity][];
        int[][] resulting_vector2 = new int[complexity][];
        int[][] resulting_ind = new int[complexity][];
        int[][] resulting_ind2 = new int[complexity][];
        int shape_cb_size = 1 << this.shape_bits;
        int[] shape_cb_r = new int[this.subvect_size * shape_cb_size];
        int[] shape_cb_e = new int[shape_cb_size];
        int[] t = new int[length];
        int[] e = new int[length];
        int[] best_ind = new int[this.nb_subvect];

        for ( int i = 0; i < complexity; i++ )
        {
            resulting_vector[i] = new int[length];
            resulting_vector2[i] = new int[length];
        }

        int[] best_index = new int[complexity];
        int[] best_dist = new int[complexity];
        int[] best_nind = new int[complexity];
        int[] best_ntarget = new int[complexity];
        int[] ndist = new int[complexity];
        int[] odist = new int[complexity];

        for ( int i = 0; i < complexity; i++ )
        {
            resulting_ind2[i] = new int[this.nb_subvect];
            resulting_ind[i] = new int[this.nb_subvect];
        }

        // Every path starts from the same unmodified target.
        System.arraycopy( target, 0, t, 0, length );
        for ( int i = 0; i < complexity; i++ )
            System.arraycopy( t, 0, resulting_vector[i], 0, length );

        // shape_cb_r receives each codeword filtered by r and shape_cb_e its energy; both are
        // reused for all paths and subvectors.
        compute_weighted_codebook( this.shape_cb, r, shape_cb_r, shape_cb_r, shape_cb_e, shape_cb_size, this.subvect_size );

        // odist is the accumulated error of each old path; all start at zero.
        for ( int i = 0; i < complexity; i++ )
            odist[i] = 0;

        for ( int subvect = 0; subvect < this.nb_subvect; subvect++ )
        {
            // Integer.MAX_VALUE marks an empty slot, so any smaller error fills it.
            for ( int i = 0; i < complexity; i++ )
                ndist[i] = Integer.MAX_VALUE;

            for ( int i = 0; i < complexity; i++ )
            {
                best_ntarget[i] = 0;
                best_nind[i] = 0;
            }

            /* Loop over all the old paths. */
            for ( int i = 0; i < complexity; i++ )
            {
                int[] x = resulting_vector[i];
                int offset = this.subvect_size * subvect;
                int elem = 0;
                for ( int j = 0; j < this.subvect_size; j++ )
                    elem += x[offset + j] * x[offset + j];
                // Half the energy of this path's target subvector; added to vq_nbest's E/2 minus
                // the correlation, it completes half the squared error between target and weighted
                // codeword.
                int score = elem >> 1;

                /* Find the n best codebook entries for this path. */
                if ( this.have_sign )
                    VQFixedR.vq_nbest_sign( x, offset, shape_cb_r, this.subvect_size, shape_cb_size, shape_cb_e, complexity, best_index, best_dist );
                else
                    VQFixedR.vq_nbest( x, offset, shape_cb_r, this.subvect_size, shape_cb_size, shape_cb_e, complexity, best_index, best_dist );

                for ( int j = 0; j < complexity; j++ )
                {
                    // Total error of extending path i by its j-th best entry: the path's past
                    // error plus this subvector's half squared error.
                    int error = odist[i] + best_dist[j] + score;
                    int k = complexity - 1;
                    /* Keep the candidate only if it beats the worst path found so far. */
                    if ( error < ndist[k] )
                    {
                        // ndist stays sorted ascending: find the first slot the new error beats,
                        // shift the worse entries down one place and drop the last.
                        for ( int l = 0; l < complexity; l++ )
                        {
                            if ( error < ndist[l] )
                            {
                                /* Push the worse paths down one place. */
                                for ( ; k > l; k-- )
                                {
                                    ndist[k] = ndist[k - 1];
                                    best_nind[k] = best_nind[k - 1];
                                    best_ntarget[k] = best_ntarget[k - 1];
                                }
                                ndist[l] = error;
                                // After the shift loop k equals l, so the index and parent land in
                                // the same slot as the error.
                                best_nind[k] = best_index[j];
                                best_ntarget[k] = i;
                                break;
                            }
                        }
                    }
                }
                /* All old paths are identical for the first subvector. */
                if ( subvect == 0 )
                    break;
            }

            for ( int k = 0; k < complexity; k++ )
            {
                // offset2 is the first sample after the current subvector and nn the samples left;
                // on the last subvector nn is 0 and nothing is updated.
                int offset2 = this.subvect_size * ( subvect + 1 );
                int nn = length - offset2;
                // Only samples after the current subvector are copied from the parent, because
                // earlier positions are never read again.
                System.arraycopy( resulting_vector[best_ntarget[k]], offset2, resulting_vector2[k], offset2, nn );
                if ( nn > 0 )
                {
                    for ( int y = 0; y < this.subvect_size; y++ )
                    {
                        // An index at or past shape_cb_size means vq_nbest_sign chose the negated
                        // codeword.
                        int gi = best_nind[k];
                        int gg;
                        if ( gi >= shape_cb_size )
                        {
                            gi -= shape_cb_size;
                            gg = -1;
                        }
                        else
                            gg = 1;
                        int ats = gg * this.shape_cb[gi * this.subvect_size + y];
                        // Subtracts the filtered contribution of codeword sample y from the later
                        // samples; sample y lies subvect_size - y positions before offset2, so r
                        // is read from that lag onward.
                        target_update( resulting_vector2[k], offset2, ats, r, this.subvect_size - y, nn );
                    }
                }
                /* Take over the indexes of the parent path and append the new one. */
                System.arraycopy( resulting_ind[best_ntarget[k]], 0, resulting_ind2[k], 0, this.nb_subvect );
                resulting_ind2[k][subvect] = best_nind[k];
            }

            /* The new paths become the old ones for the next subvector. */
            int[][] tmp = resulting_vector;
            // Rows are copied rather than swapped, so the next subvector reads parent histories
            // from resulting_ind while writing resulting_ind2.
            for ( int i = 0; i < complexity; i++ )
                System.arraycopy( resulting_ind2[i], 0, resulting_ind[i], 0, this.nb_subvect );
            // The new errors become the accumulated errors for the next subvector.
            System.arraycopy( ndist, 0, odist, 0, complexity );
            resulting_vector = resulting_vector2;
            resulting_vector2 = tmp;
        }

        for ( int subvect = 0; subvect < this.nb_subvect; subvect++ )
        {
            // Path 0 has the smallest error because ndist is kept ascending, and resulting_ind2
            // holds the last round's histories.
            best_ind[subvect] = resulting_ind2[0][subvect];
            //pack the data
            bits.pack( best_ind[subvect], this.shape_bits + ( this.have_sign ? 1 : 0 ) );
        }

        /* Build the excitation from the best path; indexes past the codebook size denote a negative sign. */
        for ( int i = 0; i < this.nb_subvect; i++ )
        {
            int gi = best_ind[i];
            int sign;
            if ( gi >= shape_cb_size )
            {
                gi -= shape_cb_size;
                sign = -1;
            }
            else
                sign = 1;
            if ( sign == 1 )
                for ( int j = 0; j < this.subvect_size; j++ )
                    e[j + i * this.subvect_size] = this.shape_cb[gi * this.subvect_size + j] << 9;
            else
                for ( int j = 0; j < this.subvect_size; j++ )
                    e[j + i * this.subvect_size] = -( this.shape_cb[gi * this.subvect_size + j] << 9 );
        }

        // The innovation is summed onto exc, so whatever exc held before is kept.
        for ( int i = 0; i < length; i++ )
            exc[i] += e[i];

        if ( update_target )
        {
            int[] filtered = new int[length];
            for ( int i = 0; i < length; i++ )
                filtered[i] = ( e[i] + 32 ) >> 6;

            FiltersFixedR.syn_percep_zero16( filtered, lpc, awk1, awk2, filtered, length, p );

            for ( int i = 0; i < length; i++ )
                target[i] -= ( filtered[i] + 2 ) >> 2;
        }
    }


    /**
     * Subtracts ats times r[cp .. cp + nn - 1], rounded from Q13, from t[i0 .. i0 + nn - 1]; r
     * needs at least cp + nn entries. The loop handles four samples per pass and the switch the
     * remaining nn % 4, e.g. nn = 6 gives one pass then case 2.
     */
    public static final void target_update( int[] t, int i0, int ats, int[] r, int cp, int nn )
    {
        int tmp, j;

        // er ends the part whose length is a multiple of four.
        int er = i0 + ( ( nn >> 2 ) << 2 );
        while ( i0 < er )
        {
            tmp = cp + 1;
            // Adding 4096 before the 13-bit shift rounds to nearest: r = 8192 and ats = 3 give
            // (24576 + 4096) >> 13 = 3.
            t[i0] -= ( r[cp] * ats + 4096 ) >> 13;

            // tmp and cp leapfrog so four consecutive r entries are used and cp ends four ahead.
            cp = tmp + 1;
            i0++;
            t[i0] -= ( r[tmp] * ats + 4096 ) >> 13;

            tmp = cp + 1;
            i0++;
            t[i0] -= ( r[cp] * ats + 4096 ) >> 13;

            cp = tmp + 1;
            i0++;
            t[i0] -= ( r[tmp] * ats + 4096 ) >> 13;

            i0++;
        }

        // Cases fall through, so 3 leftover samples run three steps and 2 run two.
        j = nn & 0x3;
        switch ( j )
        {
            case 3:
                t[i0] -= ( r[cp] * ats + 4096 ) >> 13;
                i0++;
                cp++;

            case 2:
                t[i0] -= ( r[cp] * ats + 4096 ) >> 13;
                i0++;
                cp++;

            case 1:
                t[i0] -= ( ats * r[cp] + 4096 ) >> 13;
                break;

            case 0:
        }
    }


    /**
     * Greedy single-path search: for each subvector it picks the one best entry, packs it at once,
     * and removes that choice from the working target, so later subvectors are matched against
     * what remains.
     */
    public void split_cb_search_shape_sign_N1( int[] target, int[] lpc, int[] awk1, int[] awk2, int p, int length, int[] exc, int[] r, Bits bits, boolean update_target )
    {
        int[] n = new int[1];
        int[] dist = new int[1];
        int subvect_size = this.subvect_size;
        int nb_subvect = this.nb_subvect;
        int shape_cb_size = 1 << this.shape_bits;
        byte[] shape_cb = this.shape_cb;
        int shape_bits = this.shape_bits;
        int have_sign = this.have_sign ? 1 : 0;
        int[] shape_cb_r = new int[subvect_size * shape_cb_size];
        int[] shape_cb_e = new int[shape_cb_size];
        int[] t = new int[length];
        int[] e = new int[length];

        System.arraycopy( target, 0, t, 0, length );

        compute_weighted_codebook( shape_cb, r, shape_cb_r, shape_cb_r, shape_cb_e, shape_cb_size, subvect_size );

        for ( int subvect = 0; subvect < nb_subvect; subvect++ )
        {
            int offset = subvect_size * subvect;

            /* Find the best fit for this subvector. */
            if ( have_sign != 0 )
                VQFixedR.vq_nbest_sign( t, offset, shape_cb_r, subvect_size, shape_cb_size, shape_cb_e, 1, n, dist );
            else
                VQFixedR.vq_nbest( t, offset, shape_cb_r, subvect_size, shape_cb_size, shape_cb_e, 1, n, dist );
            //pack the data
            bits.pack( n[0], shape_bits + have_sign );
            int rind = n[0];
            int sign;
            if ( rind >= shape_cb_size )
            {
                rind -= shape_cb_size;
                sign = -1;
            }
            else
                sign = 1;
            // Removes the filtered codeword from the current subvector, adding it back instead
            // when the sign is negative.
            if ( sign > 0 )
            {
                for ( int i = 0; i < subvect_size; i++ )
                    t[offset + i] -= shape_cb_r[rind * subvect_size + i];
            }
            else
                for ( int i = 0; i < subvect_size; i++ )
                    t[offset + i] += shape_cb_r[rind * subvect_size + i];

            if ( sign == 1 )
            {
                for ( int j = 0; j < subvect_size; j++ )
                    e[j + subvect_size * subvect] = shape_cb[rind * subvect_size + j] << 9;
            }
            else
            {
                for ( int j = 0; j < subvect_size; j++ )
                    e[j + subvect_size * subvect] = -( shape_cb[rind * subvect_size + j] << 9 );
            }

            offset = subvect_size * ( subvect + 1 );
            int nn = length - offset;
            // Then removes the codeword's tail from every later sample, as the beam search does.
            if ( nn > 0 )
            {
                for ( int i = 0; i < subvect_size; i++ )
                {
                    int gi = n[0];
                    int shape_gain;
                    if ( gi >= shape_cb_size )
                    {
                        gi -= shape_cb_size;
                        shape_gain = -1;
                    }
                    else
                        shape_gain = 1;
                    int ats = shape_gain * shape_cb[gi * subvect_size + i];
                    target_update( t, offset, ats, r, subvect_size - i, nn );
                }
            }
        }

        for ( int i = 0; i < length; i++ )
            exc[i] = exc[i] + e[i];

        if ( update_target )
        {
            int[] filtered = new int[length];
            for ( int i = 0; i < length; i++ )
                filtered[i] = ( e[i] + 32 ) >> 6;

            FiltersFixedR.syn_percep_zero16( filtered, lpc, awk1, awk2, filtered, length, p );

            for ( int i = 0; i < length; i++ )
                target[i] -= ( filtered[i] + 2 ) >> 2;
        }
    }


    /**
     * Filters each codeword by r as a causal convolution cut to subvect_size samples and shifted
     * out of Q13: r_out[i * subvect_size + j] = (sum over k <= j of cw[k] * r[j - k]) >> 13, and
     * shape_cb_e[i] is the sum of their squares. Codeword [2, 1] with r = [8192, 4096] gives [2,
     * 2] and energy 8.
     */
    public static void compute_weighted_codebook( byte[] shape_cb, int[] r, int[] r_out, int[] shape_cb_tmp, int[] shape_cb_e, int shape_cb_size, int subvect_size )
    {
        int p;
        int[] sum = new int[1];
        int[] tmp_codeword = new int[subvect_size];

        for ( int i = 0; i < shape_cb_size; i++ )
        {
            for ( int j = 0; j < subvect_size; j++ )
            {
                tmp_codeword[j] = shape_cb[i * subvect_size + j];
            }
            shape_cb_e[i] = 0;
            for ( int j = 0; j < subvect_size; j++ )
            {
                sum[0] = ( tmp_codeword[0] * r[j] );
                for ( int k = 1; k <= j; k++ )
                    sum[0] += ( tmp_codeword[k] * r[j - k] );
                p = ( sum[0] ) >> 13;
                shape_cb_e[i] = shape_cb_e[i] + ( p * p );
                r_out[i * subvect_size + j] = p;
            }
        }
    }


    /**
     * Reads one index per subvector from bits and writes nb_subvect * subvect_size scaled codeword
     * samples into exc from offset. In signed mode each subvector takes a 1-bit sign read before
     * its shape_bits index.
     */
    @Override
    public void unquant( int[] exc, int offset, Bits bits, int[] spec )
    {
        //Get codebook indexes/bits
        if ( this.have_sign )
        {
            // All signs and indexes are read before any sample is written.
            for ( int i = 0; i < this.nb_subvect; i++ )
            {
                this.signs[i] = bits.unpack( 1 );
                this.ind[i] = bits.unpack( this.shape_bits );
            }

            for ( int i = 0, offset2 = offset; i < this.nb_subvect; i++, offset2 += this.subvect_size )
            {
                int ind = this.ind[i] * this.subvect_size;
                if ( this.signs[i] == 0 )
                    for ( int j = 0; j < this.subvect_size; j++ )
                        exc[offset2 + j] = this.shape_cb[ind + j] << SIG_SHIFT_MINUS_5;
                else
                    for ( int j = 0; j < this.subvect_size; j++ )
                        exc[offset2 + j] = -( this.shape_cb[ind + j] << SIG_SHIFT_MINUS_5 );
            }
        }
        else
        {

            for ( int i = 0, offset2 = offset; i < this.nb_subvect; i++, offset2 += this.subvect_size )
            {
                // Without signs each index selects a codeword that is always used positively.
                int ind = bits.unpack( this.shape_bits ) * this.subvect_size;
                for ( int j = 0; j < this.subvect_size; j++ )
                {
                    exc[offset2 + j] = this.shape_cb[ind + j] << SIG_SHIFT_MINUS_5;
                }
            }
        }
    }
}
