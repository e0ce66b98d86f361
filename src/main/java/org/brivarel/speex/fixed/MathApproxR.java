/*
 * The same sqrt, arc cosine, cosine and noise approximations written with plain int shifts and
 * adds instead of FixedGeneric calls; spx_sqrt is what LtpFixedR uses for its open-loop gains.
 */
package org.brivarel.speex.fixed;

/**
 * Fixed-point approximations of square root, arc cosine and cosine, on int values.
 */
public class MathApproxR extends FixedPoint {

	public static int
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


	/** Base-4 logarithm, rounded down */
	public static final int spx_ilog4(int x)
	{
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

	public static int spx_sqrt(int x)
	{
		int shift;

		if (x < 0)
			throw new IllegalArgumentException();
		shift = spx_ilog4(x) - 6;
		int s = shift << 1;
		// The even shift moves x into the polynomial's range: x = 1000 gives ilog4 4, shift -2, so
		// x becomes 16000 and the result is shifted right by 9.
		x = s > 0 ? x >> s : x << -s;
		x = C0 + (x * (C1 + ((C2 + (C3 * x >> 14)) * x >> 14)) >> 14);
		s = 7 - shift;
		return s > 0 ? x >> s : x << -s;
	}

	public static int spx_acos(int x) {
		boolean s = false;
		if (x < 0) {
			x = -x;
			s = true;
		}
		int last = 16384 - x >> 1;
		last = last * (A1 + ((A2 + (A3 * last >> 13)) * last >> 13)) >> 13;

		int temp1 = last << 13;
		int temp2 = spx_sqrt(temp1);
		if (s)
			temp2 = 25736 - temp2;		/* pi in Q13 */
		return temp2;
	}

    /**
      Cosine approximation; the angle (0..pi) and the result are in Q13.
    */
	public static int spx_cos(int _x) {
      if (_x >= 12868) {
         _x = 25736 - _x;
         // Adding 4096 before the shift by 13 rounds each Q13 product to nearest instead of
         // truncating.
         int x2 = _x * _x + 4096 >> 13;
         return -K1 - (x2 * (K2 + ((K3 + (K4 * x2 + 4096 >> 13)) * x2 + 4096 >> 13)) + 4096 >> 13);
      }

      /* Approximating between 0 and pi/2 - Now Q13*/
      _x = _x * _x + 4096 >> 13;
      return K1 + (_x * (K2 + ((K3 + (K4 * _x + 4096 >> 13)) * _x + 4096 >> 13)) + 4096 >> 13);
   }

	int speex_rand(int std, int[] seed)
	{
	   int res ;
	   seed[0] = (1664525 * seed[0] + 1013904223) ;
	   res = (seed[0] >> 16) * std;
	   return res - (res >> 3) + 8192 >> 14;
	}
}
