package org.brivarel.speex.fixed;

public class LpcFixedR extends FixedPoint {

    /**
     * Computes the autocorrelation of a signal.
     *
     * @param x   input signal
     * @param ac  output autocorrelation values
     * @param lag number of lags to compute
     * @param n   number of input samples
     */
    public static void _spx_autocorr(int[] x, int[] ac, int lag, int n) {
        int i, j;
        int ac0 = 1;
        int shift, shift2;
        int ptr = 0;

        // ac0 only picks the two shifts below. Starting at 1 keeps it positive, and adding n makes
        // up for the truncation of each >> 8 term.
        for (i = 0; i < n; i++)
            ac0 += (x[i] * x[i]) >> 8;

        ac0 += n;
        shift = 8;

        while ((shift > 0) && (ac0 < 0x40000000)) {
            shift--;
            ac0 <<= 1;
        }

        // This takes whatever headroom the first loop left. A loud frame keeps shift = 8 and
        // shift2 = 18, and a quiet one lowers both so fewer bits are dropped.
        shift2 = 18;
        while ((shift2 > 0) && (ac0 < 0x40000000)) {
            shift2--;
            ac0 <<= 1;
        }

        for (i = 0; i < lag; i++) {
            int ptr1 = ptr;
            int ptr2 = i;
            int sum = 0;
            // Lag i pairs x[k] with x[k+i], so only n - i products are summed.
            for (j = i; j < n; j++)
                sum += (x[ptr1++] * x[ptr2++]) >> shift;
            ac[i] = sum >> (shift2);
        }

    }

    /**
     * Computes the LPC coefficients from the autocorrelation values
     * (Levinson-Durbin recursion).
     *
     * @param lpc output LPC coefficients
     * @param ac  autocorrelation values
     * @param p   LPC order
     * @return the remaining prediction error
     */
    public static int _spx_lpc(int[] lpc, int[] ac, int p) {
        int i, j;
        int r;
        int _error = ac[0];

        // Silent input gives all-zero coefficients and zero error.
        if (ac[0] == 0) {
            for (i = 0; i < p; i++) lpc[i] = 0;
            return 0;
        }

        for (i = 0; i < p; i++) {
            /* Sum up this iteration's reflection coefficient */
            int sum = -(ac[i + 1] << 13);
            for (j = 0; j < i; j++) {
                sum -= (lpc[j] * ac[i - j]);
            }

            /* Reflection coefficient */
            r = (sum + ((_error + 1) >> 1)) / (_error + 8);

            /* Update LPC coefficients and total error */
            lpc[i] = r;
            // Coefficients are Q13. Entries j and i-1-j are updated as a pair from their old
            // values, so tmp must hold lpc[j]. For i = 3 only the pair (0, 2) runs here.
            for (j = 0; j < i >> 1; j++) {
                int tmp = lpc[j];
                lpc[j] = lpc[j] + ((lpc[i - 1 - j] * r + 4096) >> 13);
                lpc[i - 1 - j] = lpc[i - 1 - j] + ((tmp * r + 4096) >> 13);
            }
            // For odd i the middle entry pairs with itself, e.g. index 1 when i = 3.
            if ((i & 1) != 0) {
                lpc[j] = lpc[j] + ((lpc[j] * r + 4096) >> 13);
            }

            // The error shrinks by the factor (1 - r*r), with both products brought back to Q13.
            _error = _error - (r * ((_error * r) >> 13) >> 13);

        }
        return _error;
    }

}
