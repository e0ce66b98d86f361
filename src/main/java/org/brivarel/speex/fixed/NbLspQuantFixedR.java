/*
 * Integer version of the five-stage LSP quantizer, with the linear baseline written as (i + 1) <<
 * 11 and the codebook scaling done as left shifts. Bit layout and stage order match
 * NbLspQuantFixed, so pack and unpack calls must stay in the same order.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class NbLspQuantFixedR extends LspQuantFixedR {
    public void quant(final int[] lsp, final int[] qlsp, final int order, final Bits bits) {
        int quant_weight[] = new int[10];
        int i;
        for (i = 0; i < order; i++) {
            qlsp[i] = lsp[i];
        }
        compute_quant_weights(qlsp, quant_weight, order);
        for (i = 0; i < order; i++) {
            // This is the baseline for index i: i = 0 gives 2048 and i = 9 gives 20480. unquant
            // adds the same values back.
            qlsp[i] -= (i + 1) << 11;
        }
        bits.pack(lsp_quant(qlsp, cdbk_nb, 64, order), 6);
        for (i = 0; i < order; i++) {
            qlsp[i] *= 2;
        }
        bits.pack(lsp_weight_quant(qlsp, 0, quant_weight, 0, cdbk_nb_low1, 64, 5), 6);
        for (i = 0; i < 5; i++) {
            qlsp[i] *= 2;
        }
        bits.pack(lsp_weight_quant(qlsp, 0, quant_weight, 0, cdbk_nb_low2, 64, 5), 6);
        bits.pack(lsp_weight_quant(qlsp, 5, quant_weight, 5, cdbk_nb_high1, 64, 5), 6);
        for (i = 5; i < 10; i++) {
            qlsp[i] *= 2;
        }
        bits.pack(lsp_weight_quant(qlsp, 5, quant_weight, 5, cdbk_nb_high2, 64, 5), 6);
        // rounded shift right by 2
        for (i = 0; i < order; i++) {
            // Java applies + before >>, so this is (q + 2) >> 2: q = 7 gives 9 >> 2 = 2, where a
            // plain 7 >> 2 gives 1.
            qlsp[i] = qlsp[i] + 2 >> 2;
        }
        for (i = 0; i < order; i++) {
            qlsp[i] = lsp[i] - qlsp[i];
        }
    }

    public void unquant(final int[] lsp, final int order, final Bits bits) {
        int SHIFT = 11;
        int i;
        for (i = 0; i < order; i++) {
            lsp[i] = (i + 1) << SHIFT;
        }
        int id = bits.unpack(6);
        for (i = 0; i < 10; i++) {
            // SHIFT - 6 = 5. The later stages shift by 4 and then 3, so each stage has half the
            // weight of the one before, matching the doublings in quant.
            lsp[i] += cdbk_nb[id * 10 + i] << SHIFT - 6;
        }
        id = bits.unpack(6);
        for (i = 0; i < 5; i++) {
            lsp[i] += cdbk_nb_low1[id * 5 + i] << SHIFT - 7;
        }
        id = bits.unpack(6);
        for (i = 0; i < 5; i++) {
            lsp[i] += cdbk_nb_low2[id * 5 + i] << SHIFT - 8;
        }
        id = bits.unpack(6);
        for (i = 0; i < 5; i++) {
            lsp[5 + i] += cdbk_nb_high1[id * 5 + i] << SHIFT - 7;
        }
        id = bits.unpack(6);
        for (i = 0; i < 5; i++) {
            lsp[5 + i] += cdbk_nb_high2[id * 5 + i] << SHIFT - 8;
        }
    }
}
