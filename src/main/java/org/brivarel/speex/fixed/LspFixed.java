/*
 * Converts linear-prediction coefficients to line spectral pairs and back in 16-bit fixed point,
 * and also blends and spaces LSP sets. lpc_to_lsp folds the coefficients into two half-order
 * polynomials, P and Q. It then walks the cosine variable down from 16384, evaluating them with
 * cheb_poly_eva and bisecting wherever SIGN_CHANGE reports a crossing. lsp_to_lpc multiplies out
 * second-order factors row by row, then merges the final P and Q rows. Both conversions write
 * scratch arrays held in the instance, so one instance can run only one conversion at a time.
 */
package org.brivarel.speex.fixed;

public class LspFixed extends MathApprox {

    private static final int QIMP = 21;
    private static final int QIMP_MINUS_13 = QIMP - 13;
    /**
     * Equals 1 << 20; lsp_to_lpc seeds the first and last coefficient of every polynomial row with
     * it.
     */
    private static final int ONE_SHL_QIMP_MINUS_1 = FixedGeneric.SHL32(FixedGeneric.EXTEND32(FixedGeneric.CAST16(1)), (QIMP - 1));

    /**
     * Scratch storage reused on each call. P and Q hold lpc_to_lsp's p + 1 folded coefficients,
     * and P16 and Q16 hold short copies of them. xp, xq and freqn are lsp_to_lpc's product rows
     * and cosines. The length 15 bounds the order: lsp_to_lpc reads index m + 2, so m can be at
     * most 12.
     */
    int[] Q = new int[15];
    int[] P = new int[15];
    short[] P16 = new short[15];
    short[] Q16 = new short[15];
    int[][] xp = new int[15][];
    int[][] xq = new int[15][];
    short[] freqn;

    public LspFixed() {
        for (int i=0;i<15;i++) {
            xp[i] = new int[15];
            xq[i] = new int[15];
        }
        freqn = new short[15];
    }

    /**
     * Shifts spx_cos's result left by 2 to give the cosine scale that lsp_to_lpc multiplies its
     * rows by.
     */
    public static final short ANGLE2X(short x) {
        return  FixedGeneric.SHL16(spx_cos(x), FixedGeneric.CAST16(2));
    }

    public static final short X2ANGLE(short x) {
        return spx_acos(x);
    }

    /**
     * Returns the count of roots found, at most order. new_x is never reset between roots, so once
     * it passes below -16384 every later index is skipped and its lsp entry is left unchanged.
     */
    public final int lpc_to_lsp(short[] lpc, int order, short[] lsp, int maxIter, short gamma) {
        int i;
        int roots = 0;
        int p = order / 2;

        int[] p_ = P;
        int[] q_ = Q;

        /* Set-up pointers for memory usage management */
        int _p = 0;
        int _q = 0;

        // Both polynomials start at 8192. Each next coefficient combines the mirrored pair lpc[i]
        // and lpc[order-1-i] with the previous coefficient, subtracting it for P and adding it for
        // Q. For order 2 this gives P[1] = lpc[0] + lpc[1] - 8192.
        p_[_p++] = 8192;
        q_[_q++] = 8192;

        /* Compute the Ps and Qs */
        int _pdiff = 0;
        int _qdiff = 0;
        for (i = 0; i < p; i++) {
            p_[_p++] = FixedGeneric.SUB32(FixedGeneric.ADD32(FixedGeneric.EXTEND32(lpc[i]), FixedGeneric.EXTEND32(lpc[order - i - 1])), p_[_pdiff++]);
            q_[_q++] = FixedGeneric.ADD32(FixedGeneric.SUB32(FixedGeneric.EXTEND32(lpc[i]), FixedGeneric.EXTEND32(lpc[order - i - 1])), q_[_qdiff++]);
        }

        //reset p_
        _p = 0;
        _q = 0;
        // Entries 0..p-1 are shifted right by 2 and entry p by 3. Entry p is the term that
        // cheb_poly_eva adds without multiplying it by a Chebyshev value.
        for (i = 0; i < p; i++) {
            p_[_p] = FixedGeneric.PSHR32(p_[_p], 2);
            q_[_q] = FixedGeneric.PSHR32(q_[_q], 2);
            _p++;
            _q++;
        }
        p_[p] = FixedGeneric.PSHR32(p_[p], 3);
        q_[p] = FixedGeneric.PSHR32(q_[p], 3);

        for (i = 0; i < (p + 1); i++) {
            P16[i] = FixedGeneric.CAST16(P[i]);
            Q16[i] = FixedGeneric.CAST16(Q[i]);
        }

        /* Search for non-zero roots */
        short old_x = 16384;  /* cos(0) = 1 */
        short new_x = 0;
        short pivot_x = 0;

        for (i = 0; i < order; i++) {
            /* Alternate between the P and Q polynomials */
            short[] coef = ((i & 1) != 0) ? Q16 : P16;
            int old_psuml = cheb_poly_eva(coef, old_x, p);
            boolean searching = true;
            while (searching && new_x >= -16384) {
                short delta_x = FixedGeneric.MULT16_16_Q15(gamma, FixedGeneric.SUB16((short) 16384, FixedGeneric.MULT16_16_Q14(FixedGeneric.MULT16_16_Q14(old_x, old_x), FixedGeneric.CAST16(14000))));
                //Halve the step when close to a root
                if (old_psuml < 512 && old_psuml > -512)
                    delta_x = FixedGeneric.PSHR16(delta_x, 1);

                /* Calculate next value of x */
                new_x = FixedGeneric.SUB16(old_x, delta_x);

                int new_psuml = cheb_poly_eva(coef, new_x, p);

                //Sign change between old and new values -- we have an intersection
                if (SIGN_CHANGE(new_psuml, old_psuml)) {
                    // A crossing means a root of coef lies between old_x and new_x; it is counted
                    // before it is refined.
                    roots++;
                    /* Finer interpolation to find the location of the intersection */
                    for (int j = 0; j <= maxIter; j++) {
                        pivot_x = FixedGeneric.ADD16(FixedGeneric.PSHR16(old_x, 1), FixedGeneric.PSHR16(new_x, 1));  //Mid-point between left and right

                        int pivot_psuml = cheb_poly_eva(coef, pivot_x, p);

                        if (!SIGN_CHANGE(pivot_psuml, old_psuml)) {
                            old_psuml = pivot_psuml;
                            old_x = pivot_x;
                        } else {
                            new_x = pivot_x;
                        }
                    }
                    lsp[i] = X2ANGLE(pivot_x);
                    old_x = pivot_x;
                    /* Find next root */
                    searching = false;
                } else {
                    old_x = new_x;
                    old_psuml = new_psuml;
                }
            }
        }

        return roots;
    }

    /**
     * Evaluates a chebyshev polynomial
     *
     * @param coef - the 16 bit chebyshev coefficients
     * @param x - the chebyshev variable
     * @param m - the order of the filter
     * @return the value of the polynomial at x
     */
    public static final int cheb_poly_eva(short[] coef, short x, int m) {
        short b0, b1, b2;

        /* Prevent overflows */
        if (x > 16383)
            x = 16383;
        if (x < -16383)
            x = -16383;

        // b2 and b1 start as T0 = 16384 and T1 = x. res already holds coef[m] (times T0, which is
        // 1 in this scale) plus coef[m-1] times x. The loop therefore begins at the second-order
        // term, and m must be at least 1.
        b2 = 16384;
        b1 = x;
        int res = FixedGeneric.ADD32(FixedGeneric.EXTEND32(coef[m]), FixedGeneric.EXTEND32(FixedGeneric.MULT16_16_P14(coef[m - 1], x)));

        for (int i = 2; i <= m; i++) {
            b0 = FixedGeneric.SUB16(FixedGeneric.MULT16_16_Q13(x, b1), b2);               //Chebyshev recursive method
            res = FixedGeneric.ADD32(res, FixedGeneric.EXTEND32(FixedGeneric.MULT16_16_P14(coef[m - i], b0)));
            b2 = b1;                                    //"b0" is integrated directly into "res"
            b1 = b0;
        }

        return res;
    }

    public static void lsp_interpolate(short[] old_lsp, short[] new_lsp, short[] lsp, int order, int sub, int nb_sub) {
        int i;
        // Gives new_lsp the weight (sub + 1) / nb_sub in Q14 and old_lsp the rest. When sub =
        // nb_sub - 1, new_lsp gets all 16384 of the weight.
        short Qsub = FixedGeneric.DIV32_16(FixedGeneric.SHL32(FixedGeneric.EXTEND32(FixedGeneric.CAST16(sub + 1)), 14), FixedGeneric.CAST16(nb_sub));
        short Qsub2 = FixedGeneric.CAST16(16384 - Qsub);

        for (i = 0; i < order; i++)
            lsp[i] = FixedGeneric.CAST16(FixedGeneric.MULT16_16_P14(Qsub2, old_lsp[i]) + FixedGeneric.MULT16_16_P14(Qsub, new_lsp[i]));

    }

    /**
     * Keeps a minimum spacing between consecutive LSPs.
     *
     * @param lsp     the LSPs to adjust
     * @param len     number of LSPs
     * @param spacing minimum spacing
     */
    public static void lsp_enforce_margin(short[] lsp, int len, short spacing) {
        int i;
        // The first entry is raised to at least spacing and the last lowered to at most upper.
        // Only interior entries are compared with their neighbours, and each comparison reads
        // lsp[i-1] as already adjusted in this loop.
        short upper = FixedGeneric.CAST16(25736 - spacing);

        if (lsp[0] < spacing)
            lsp[0] = spacing;

        if (lsp[len - 1] > upper)
            lsp[len - 1] = upper;

        for (i = 1; i < len - 1; i++) {
            if (lsp[i] < lsp[i - 1] + spacing)
                lsp[i] = FixedGeneric.CAST16(lsp[i - 1] + spacing);

            if (lsp[i] > lsp[i + 1] - spacing)
                lsp[i] = FixedGeneric.CAST16(FixedGeneric.SHR16(lsp[i], 1) + FixedGeneric.SHR16(FixedGeneric.CAST16(lsp[i + 1] - spacing), 1));
        }
    }

    public void lsp_to_lpc(short[] lsp, short[] lpc, int m) {
        int kk;
        int m2 = m >> 1;

        /* convert the LSP angles to cosine values */
        for (kk = 0; kk < m; kk++) {
            freqn[kk] = ANGLE2X(lsp[kk]);
        }

        int p1 = ONE_SHL_QIMP_MINUS_1;

        /* initialize the polynomial rows */
        for (int l = 0; l <= m2; l++) {
            int[] xpl = xp[l];
            xpl[1] = 0;
            xpl[2] = p1;
            xpl[(l << 1) + 2] = p1;
            int[] xql = xq[l];
            xql[1] = 0;
            xql[2] = p1;
            xql[(l << 1) + 2] = p1;
        }

        /* first order terms */
        short Coeff = freqn[0];
        xp[1][3] = -FixedGeneric.MULT16_32_Q14(Coeff, xp[0][2]);

        Coeff = freqn[1];
        xq[1][3] = -FixedGeneric.MULT16_32_Q14(Coeff, xq[0][2]);

        /* each row is built from the previous one */
        for (int l = 1; l < m>>1; l++) {
            int[] xpl = xp[l + 1];
            int[] xql = xq[l + 1];

            Coeff = freqn[(l<<1)];

            short Coeff2 = freqn[(l<<1) + 1];

            int j = 1;
            while (j < (l<<1)+1) {
                xpl[j+2] = FixedGeneric.ADD32(FixedGeneric.SUB32(xp[l][j+2], FixedGeneric.MULT16_32_Q14(Coeff, xp[l][j+1])), xp[l][j]);
                xql[j+2] = FixedGeneric.ADD32(FixedGeneric.SUB32(xq[l][j+2], FixedGeneric.MULT16_32_Q14(Coeff2, xq[l][j+1])), xq[l][j]);
                j++;
            }

            xpl[j+2] = FixedGeneric.SUB32(xp[l][j], FixedGeneric.MULT16_32_Q14(Coeff, xp[l][j+1]));
            xql[j+2] = FixedGeneric.SUB32(xq[l][j], FixedGeneric.MULT16_32_Q14(Coeff2, xq[l][j+1]));
        }

        // Each output coefficient adds P's entry at l+2 and its predecessor (lp, zero for l = 1),
        // adds Q's entry and subtracts Q's predecessor (lq). It then shifts the sum right by 8 and
        // clamps it to ±32767.
        int []fi = xp[m2];
        int []fi2 = xq[m2];
        int lp=0, lq=0;
        for (int l = 1; l <= m; l++) {
            int v = FixedGeneric.PSHR32(fi[(l + 2)] + fi2[(l + 2)] + lp - lq, 8);
            lp = fi[(l + 2)];
            lq = fi2[(l + 2)];
            lpc[(l - 1)] = (short) ((v < -32767) ? -32767 : ((v > 32767) ? 32767 : v));
        }

    }
    /**
     * Reports a crossing when a and b differ in bits 28-30 or when b is zero. For magnitudes up to
     * 2^28 those bits are all 0 in non-negative values and all 1 in negative ones, so this acts as
     * a sign test.
     */
    public static final boolean SIGN_CHANGE(int a, int b) {
        return (((a) & 0x70000000) ^ ((b) & 0x70000000)) != 0 || (b) == 0;
    }

}
