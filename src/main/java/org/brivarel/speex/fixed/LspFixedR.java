/*
 * Runs the same LPC-to-LSP and LSP-to-LPC steps as LspFixed, but keeps every value in int and
 * writes each product, rounding and shift directly instead of calling FixedGeneric helpers.
 * lpc_to_lsp folds the coefficients into P and Q, scans the cosine variable downward with
 * cheb_poly_eva and bisects at each crossing reported by SIGN_CHANGE. lsp_to_lpc builds product
 * rows in xp and xq and merges them. The scratch arrays belong to the instance, so each instance
 * handles one conversion at a time.
 */
package org.brivarel.speex.fixed;

public class LspFixedR extends MathApproxR {

    private static final int QIMP = 21;
    private static final int QIMP_MINUS_13 = QIMP - 13;
    private static final int ONE_SHL_QIMP_MINUS_1 = FixedGeneric.SHL32(FixedGeneric.EXTEND32(FixedGeneric.CAST16(1)), (QIMP - 1));

    /**
     * Per-call scratch with the same size limit as in LspFixed: lsp_to_lpc reads index m + 2, so m
     * can be at most 12.
     */
    int[] Q = new int[15];
    int[] P = new int[15];
    int[] P16 = new int[15];
    int[] Q16 = new int[15];
    int[][] xp = new int[15][];
    int[][] xq = new int[15][];
    int[] freqn;

    public LspFixedR() {
        for (int i = 0; i < 15; i++) {
            xp[i] = new int[15];
            xq[i] = new int[15];
        }
        freqn = new int[15];
    }

    public static final int ANGLE2X(int x) {
        return spx_cos(x) << 2;
    }

    public static final int X2ANGLE(int x) {
        return spx_acos(x);
    }

    public final int lpc_to_lsp(int[] lpc, int order, int[] lsp, int maxIter, int gamma) {
        int p = order / 2;
        int[] p_ = P;
        int _p = 0;

        int[] q_ = Q;
        int _q = 0;

        int _p_pre = 0;
        int _q_pre = 0;

        /* Set-up pointers for memory usage management */
        p_[_p++] = 8192;
        q_[_q++] = 8192;

        /* Compute the Ps and Qs */
        for (int i = 0; i < p; i++) {
            p_[_p++] = (lpc[i] + lpc[order - i - 1] - p_[_p_pre++]);
            q_[_q++] = (lpc[i] - lpc[order - i - 1] + q_[_q_pre++]);
        }

        //reset p_
        _p = 0;
        _q = 0;

        /* Renormalize the coefficients */
        for (int i = 0; i < p; i++) {
            // Adding half the divisor rounds to nearest: 6 becomes 2 and 5 becomes 1. Entry p is
            // divided by 8 with the same rounding.
            p_[_p] = (p_[_p] + 2) >> 2;
            q_[_q] = (q_[_q] + 2) >> 2;
            _p++;
            _q++;
        }

        p_[p] = (p_[p] + 4) >> 3;
        q_[p] = (q_[p] + 4) >> 3;

        for (int i = 0; i < p + 1; i++) {
            P16[i] = (P[i]);
            Q16[i] = (Q[i]);
        }

        /* Search for non-zero roots */
        int old_x = 16384;  /* cos(0) = 1 */
        int new_x = 0;
        int pivot_x = 0;

        int roots = 0;
        for (int i = 0; i < order; i++) {
            /* Alternate between the P and Q polynomials */
            int[] coef = ((i & 1) != 0) ? Q16 : P16;
            int old_psuml = cheb_poly_eva(coef, old_x, p);
            boolean searching = true;
            while (searching && new_x >= -16384) {
                // The step shrinks near the ends. With gamma = 16384, old_x = 16384 gives (16384 -
                // 14000) * 16384 >> 15 = 1192, while old_x = 0 gives 8192.
                int delta_x = (16384 - (((old_x * old_x) >> 14) * 14000 >> 14)) * gamma >> 15;
                //Halve the step when close to a root
                if (old_psuml < 512 && old_psuml > -512)
                    delta_x = (delta_x + 1) >> 1;

                /* Calculate next value of x */
                new_x = old_x - delta_x;

                int new_psuml = cheb_poly_eva(coef, new_x, p);

                //No sign change between old and new values -- keep stepping
                if (!SIGN_CHANGE(new_psuml, old_psuml)) {
                    old_x = new_x;
                    old_psuml = new_psuml;
                    continue;
                }

                roots++;
                /* Finer interpolation to find the location of the intersection */
                for (int j = 0; j <= maxIter; j++) {
                    // Halves each end with rounding before adding them: old_x = 16384 and new_x =
                    // 15000 give 8192 + 7500 = 15692.
                    pivot_x = (old_x + 1 >> 1) + (new_x + 1 >> 1);  //Mid-point between left and right
                    int pivot_psuml = cheb_poly_eva(coef, pivot_x, p);

                    if (!SIGN_CHANGE(pivot_psuml, old_psuml)) {
                        old_x = pivot_x;
                        old_psuml = pivot_psuml;
                    } else {
                        new_x = pivot_x;
                    }
                }
                lsp[i] = spx_acos(pivot_x);
                old_x = pivot_x;
                /* Find next root */
                searching = false;
            }
        }

        return roots;
    }


    public static final int cheb_poly_eva(int[] coef, int x, int m) {
        int b0, b1, b2;

        /* Prevent overflows */
        if (x > 16383)
            x = 16383;
        if (x < -16383)
            x = -16383;

        b2 = 16384;
        b1 = x;
        // coef[m] is added as is, since T0 = 16384 stands for 1. The coef[m-1] times x product is
        // rounded by adding 8192 before the shift.
        int res = coef[m] + (coef[(m - 1)] * x + 8192 >> 14);

        for (int i = 2; i <= m; i++) {
            // Shifting by 13 rather than 14 doubles the product, giving T_i = 2*x*T_(i-1) -
            // T_(i-2).
            b0 = (x * b1 >> 13) - b2;               //Chebyshev recursive method
            // Since + binds tighter than >>, each term is (coef * b0 + 8192) >> 14, a rounded Q14
            // product.
            res += coef[m - i] * b0 + 8192 >> 14;
            b2 = b1;                                    //"b0" is integrated directly into "res"
            b1 = b0;
        }

        return (res);
    }

    public static void lsp_interpolate(int[] old_lsp, int[] new_lsp, int[] lsp, int order, int sub, int nb_sub) {
        int i;
        // Example: sub = 0 and nb_sub = 4 give Qsub = 4096, so old_lsp is weighted 12288 and
        // new_lsp 4096. sub = 3 gives 16384, which leaves only new_lsp.
        int Qsub = ((sub + 1) << 14) / nb_sub;

        for (i = 0; i < order; i++)
            lsp[i] = (old_lsp[i] * (16384 - Qsub) + 8192 >> 14) + (new_lsp[i] * Qsub + 8192 >> 14);
    }

    /**
     * Keeps a minimum spacing between consecutive LSPs.
     *
     * @param lsp     the LSPs to adjust
     * @param len     number of LSPs
     * @param spacing minimum spacing
     */
    public static void lsp_enforce_margin(int[] lsp, int len, int spacing) {
        int i;

        if (lsp[0] < spacing)
            lsp[0] = spacing;

        if (lsp[len - 1] > 25736 - spacing)
            lsp[len - 1] = 25736 - spacing;

        for (i = 1; i < len - 1; i++) {
            if (lsp[i] < lsp[i - 1] + spacing)
                lsp[i] = lsp[i - 1] + spacing;

            if (lsp[i] > lsp[i + 1] - spacing)
                lsp[i] = (lsp[i] >> 1) + (lsp[i + 1] - spacing >> 1);
        }
    }

    public void lsp_to_lpc(int[] lsp, int[] lpc, int m) {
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

        /* first order terms; the products are 16x32 bit multiplications in Q14 */
        int Coeff = freqn[0];
        int x0 = xp[0][2];
        // Splits x0 into x0 >> 14 and its low 14 bits, so Coeff * x0 / 2^14 is formed without a
        // 64-bit product. For x0 = 2^20 and Coeff = 8192 this gives 64 * 8192 + 0 = 524288.
        xp[1][3] = -((x0 >> 14) * Coeff + (Coeff * (x0 & 0x3fff) >> 14));
        Coeff = freqn[1];
        x0 = xq[0][2];
        xq[1][3] = -((x0 >> 14) * Coeff + (Coeff * (x0 & 0x3fff) >> 14));

        /* each row is built from the previous one */
        for (int l = 1; l < m2; l++) {
            int[] xpl = xp[l + 1];
            int[] xql = xq[l + 1];

            Coeff = freqn[(l << 1)];
            int Coeff2 = freqn[(l << 1) + 1];
            int j = 1;
            // Same three-term recurrence as LspFixed, using the split Q14 multiplication shown
            // above.
            while (j < (l << 1) + 1) {
                int xpv = xp[l][j + 1];
                xpl[j + 2] = xp[l][j + 2] - ((xpv >> 14) * Coeff + ((xpv & 0x3fff) * Coeff >> 14)) + xp[l][j];
                int xqv = xq[l][j + 1];
                xql[j + 2] = xq[l][j + 2] - ((xqv >> 14) * Coeff2 + ((xqv & 0x3fff) * Coeff2 >> 14)) + xq[l][j];
                j++;
            }
            int xpv = xp[l][j + 1];
            xpl[j + 2] = xp[l][j] - ((xpv >> 14) * Coeff + (Coeff * (xpv & 0x3fff) >> 14));
            int xqv = xq[l][j + 1];
            xql[j + 2] = xq[l][j] - ((xqv >> 14) * Coeff2 + (Coeff2 * (xqv & 0x3fff) >> 14));
        }

        int []fi = xp[m2];
        int []fi2 = xq[m2];
        int v, lp = 0, lq = 0;
        for (int l = 1; l <= m; l++) {

            // Evaluated as (sum + 128) >> 8, a rounded shift. P's current and previous entries are
            // added, while Q's previous entry is subtracted.
            v = fi[(l + 2)] + lp + fi2[(l + 2)] - lq + 128 >> 8;
            lp = fi[(l + 2)];
            lq = fi2[(l + 2)];
            lpc[l - 1] = (v < -32767) ? -32767 : ((v > 32767) ? 32767 : v);
        }
    }

    /**
     * Bits 28-30 work as a sign test for magnitudes up to 2^28; a zero b also counts as a
     * crossing.
     */
    public static final boolean SIGN_CHANGE(int a, int b) {
        return (((a) & 0x70000000) ^ ((b) & 0x70000000)) != 0 || (b) == 0;
    }


}
