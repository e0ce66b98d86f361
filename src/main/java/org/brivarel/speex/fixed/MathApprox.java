/*
 * Fixed-point sqrt, arc cosine, cosine and a noise generator on 16-bit values, built from
 * FixedGeneric helpers. spx_sqrt rescales its input by an even power of two found with spx_ilog4,
 * and spx_acos finishes through spx_sqrt. spx_cos splits its range at half the Q13 pi value.
 */
package org.brivarel.speex.fixed;

/**
 * Fixed-point approximations of square root, arc cosine and cosine.
 */
public class MathApprox extends FixedPoint {

	public static short
		A1 = 16469,
		A2 = 2242,
		A3 = 1486,

		C0 = 3634,
		C1 = 21173,
		C2 = -12627,
		C3 = 4204,

		K1 = 8192,
		K2 = -4096,
		K3 = 340,
		K4 = -10;


	/**
	 * Works on the magnitude; a negative input is mirrored afterwards by subtracting from pi.
	 */
	public static short spx_acos(short x) {
		boolean s = false;
		if (x < 0) {
			x = FixedGeneric.NEG16(x);
			s = true;
		}
		short last = FixedGeneric.CAST16(FixedGeneric.SUB16(FixedGeneric.CAST16(16384), x) >> 1);
		last = FixedGeneric.MULT16_16_Q13(last, FixedGeneric.ADD16(A1, FixedGeneric.MULT16_16_Q13(
			last,
            FixedGeneric.ADD16(
				A2,
				FixedGeneric.MULT16_16_Q13(
					last,
                    A3
				)
			)
		)));

		int temp1 = FixedGeneric.SHL32(FixedGeneric.EXTEND32(last), 13);
		short temp2 = spx_sqrt(temp1);
		if (s)
			temp2 = FixedGeneric.SUB16(FixedGeneric.CAST16(25736), temp2);		/* pi in Q13 */
		return temp2;
	}

    /**
      Cosine approximation; the angle (0..pi) and the result are in Q13.
    */
	public static short spx_cos(short _x) {
      // Above half of pi the angle is reflected, and the same polynomial is negated, since cos(pi
      // - x) = -cos(x).
      if (_x >= 12868) {
         _x = FixedGeneric.SUB16(FixedGeneric.CAST16(25736),_x);
         short x2 = FixedGeneric.CAST16(FixedGeneric.MULT16_16_P13(_x,_x));
         return FixedGeneric.CAST16(FixedGeneric.SUB32(-K1,FixedGeneric.MULT16_16_P13(x2,
             FixedGeneric.CAST16(FixedGeneric.ADD32(K2,FixedGeneric.MULT16_16_P13(x2,
             FixedGeneric.CAST16(FixedGeneric.ADD32(K3, FixedGeneric.MULT16_16_P13(K4,x2)))
         )))
      )));
      }

      /* Approximating between 0 and pi/2 - Now Q13*/
      _x = FixedGeneric.CAST16(FixedGeneric.MULT16_16_P13(_x,_x));
      return FixedGeneric.CAST16(FixedGeneric.ADD32(K1,FixedGeneric.MULT16_16_P13(_x,
             FixedGeneric.CAST16(FixedGeneric.ADD32(K2,FixedGeneric.MULT16_16_P13(_x,
             FixedGeneric.CAST16(FixedGeneric.ADD32(K3, FixedGeneric.MULT16_16_P13(K4,_x)))
         )))
      )));
   }

	/** Base-4 logarithm, rounded down */
	public static final int spx_ilog4(int x)
	{
		// Strips 16, 8 and 4 bits in turn: x = 1000 passes only the 256 test, leaving 3, so r = 4.
		int r = 0;

		if (x < 0)
			throw new IllegalArgumentException();
		if (x >= 65536) {
			x >>= 16;
			r += 8;
		}
		if (x >= 256) {
			x >>= 8;
			r += 4;
		}
		if (x >= 16) {
			x >>= 4;
			r += 2;
		}
		if (x >= 4)
			r += 1;
		return r;
	}

public static short spx_sqrt(int x)
{
   int shift;

   if (x < 0)
      throw new IllegalArgumentException();
  // Shifting by twice shift scales the root by 2 to the power shift, which the final shift by 7 -
  // shift undoes.
  shift = spx_ilog4(x) - 6;
  x = FixedGeneric.VSHR32(x, shift << 1);
   return FixedGeneric.CAST16(FixedGeneric.VSHR32(FixedGeneric.ADD16(C0,
		  FixedGeneric.MULT16_16_Q14(FixedGeneric.CAST16(x),
		  FixedGeneric.ADD16(C1,
		  FixedGeneric.MULT16_16_Q14(FixedGeneric.CAST16(x),
		  FixedGeneric.ADD16(C2, FixedGeneric.MULT16_16_Q14(FixedGeneric.CAST16(x),
		  C3
		  )))))), 7 - shift));
}

	short speex_rand(short std, int[] seed)
	{
	   int res ;
	   // seed[0] is a linear congruential state, wrapping in int arithmetic, that the caller keeps
	   // between calls; its top 16 bits scaled by std, reduced by an eighth and rounded, form the
	   // sample.
	   seed[0] = (1664525 * seed[0] + 1013904223) ;
	   res = FixedGeneric.MULT16_16(FixedGeneric.EXTRACT16(FixedGeneric.SHR32(seed[0],16)),std);
	   return FixedGeneric.EXTRACT16(FixedGeneric.PSHR32(FixedGeneric.SUB32(res, FixedGeneric.SHR32(res, 3)), 14));
	}
}
