/*
 * Quantizes ten LSP values with a five-stage vector quantizer and rebuilds them from the
 * bitstream. quant writes five 6-bit indices, 30 bits in all, and unquant reads them in the same
 * order: one 10-value stage, then two stages for the low five values and two for the high five.
 * Each later stage works at twice the resolution of the one before it.
 */
package org.brivarel.speex.fixed;

import org.brivarel.speex.Bits;

public class NbLspQuantFixed extends LspQuantFixed {
    public void quant(final short[] lsp, final short[] qlsp, final int order, final Bits bits) {
        // Sized 10, and the later stages address indices 0 to 9 directly, so order is expected to
        // be 10.
        short[] quant_weight = new short[10];

        int i;
        for(i = 0; i < order; ++i) {
            qlsp[i] = lsp[i];
        }

        // Weights are computed from the plain copy, before the linear baseline is subtracted
        // below.
        compute_quant_weights(qlsp, quant_weight, order);

        for(i = 0; i < order; ++i) {
            qlsp[i] = FixedGeneric.SUB16(qlsp[i], FixedGeneric.LSP_LINEAR(FixedGeneric.CAST16(i)));
        }

        bits.pack(lsp_quant(qlsp, cdbk_nb, 64, order), 6);

        // Doubling here matches the step from LSP_DIV_256 to LSP_DIV_512 in unquant. The low half
        // is doubled again for its LSP_DIV_1024 stage, and the high half only after its own first
        // stage.
        for(i = 0; i < order; ++i) {
            qlsp[i] *= 2;
        }

        bits.pack(lsp_weight_quant(qlsp, 0, quant_weight, 0, cdbk_nb_low1, 64, 5), 6);

        for(i = 0; i < 5; ++i) {
            qlsp[i] *= 2;
        }

        bits.pack(lsp_weight_quant(qlsp, 0, quant_weight, 0, cdbk_nb_low2, 64, 5), 6);

        bits.pack(lsp_weight_quant(qlsp, 5, quant_weight, 5, cdbk_nb_high1, 64, 5), 6);

        for(i = 5; i < 10; ++i) {
            qlsp[i] *= 2;
        }

        bits.pack(lsp_weight_quant(qlsp, 5, quant_weight, 5, cdbk_nb_high2, 64, 5), 6);

        // After two doublings every value is four times its size, so a rounded shift by 2 returns
        // qlsp to lsp's scale before it is subtracted from lsp.
        for(i = 0; i < order; ++i) {
            qlsp[i] = FixedGeneric.PSHR16(qlsp[i], 2);
        }

        for(i = 0; i < order; ++i) {
            qlsp[i] = FixedGeneric.CAST16(lsp[i] - qlsp[i]);
        }

    }

    public void unquant(final short[] lsp, final int order, final Bits bits) {
        for(short i = 0; i < order; ++i) {
            // Starts from the same linear baseline that quant subtracts, then adds each stage's
            // scaled codeword.
            lsp[i] = FixedGeneric.LSP_LINEAR(i);
        }

        short index = (short)bits.unpack(6);

        for(short i = 0; i < 10; ++i) {
            lsp[i] = FixedGeneric.CAST16(FixedGeneric.ADD32(lsp[i], FixedGeneric.LSP_DIV_256((short) cdbk_nb[index * 10 + i])));
        }

        index = (short)bits.unpack(6);

        short index2;
        for(index2 = 0; index2 < 5; ++index2) {
            lsp[index2] = FixedGeneric.ADD16(lsp[index2], FixedGeneric.LSP_DIV_512((short) cdbk_nb_low1[index * 5 + index2]));
        }

        index = (short)bits.unpack(6);

        for(index2 = 0; index2 < 5; ++index2) {
            lsp[index2] = FixedGeneric.CAST16(FixedGeneric.ADD32(lsp[index2], FixedGeneric.LSP_DIV_1024((short) cdbk_nb_low2[index * 5 + index2])));
        }

        index = (short)bits.unpack(6);

        for(index2 = 0; index2 < 5; ++index2) {
            lsp[5 + index2] = FixedGeneric.CAST16(FixedGeneric.ADD32(lsp[5 + index2], FixedGeneric.LSP_DIV_512((short) cdbk_nb_high1[index * 5 + index2])));
        }

        index = (short)bits.unpack(6);

        for(index2 = 0; index2 < 5; ++index2) {
            lsp[5 + index2] = FixedGeneric.CAST16(FixedGeneric.ADD32(lsp[5 + index2], FixedGeneric.LSP_DIV_1024((short) cdbk_nb_high2[index * 5 + index2])));
        }

    }
}
