/*
 * Holds the working state of an MD5-style digest: four 32-bit state words, a two-int counter and a
 * 64-byte block buffer. The no-argument constructor sets the starting state words and zeroes the
 * counter.
 */
package de.zaldevex.telco.util;

class MD5Ctx implements NoObfuscate
{
	int state[] = new int[4];
	int count[] = new int[2];
	byte buffer[] = new byte[64];

	public MD5Ctx ()
	{
		state[0] = 0x67452301; 
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;

		count[1] = 0;
		count[0] = 0;
	}

	public MD5Ctx (MD5Ctx another)
/*************************************************************************
Purpose:        Copy another MD5Ctx

Entry:          another - Another MD5Ctx

Exit:           None

*************************************************************************/

	{
		// Chaining to the default constructor first and then overwriting every array element makes
		// the result an independent deep copy of another.
		this();
		int i;
		
		for (i = 0; i < buffer.length;i++)
			buffer[i] = another.buffer[i];

		for (i = 0; i < state.length;i++)
			state[i] = another.state[i];

		for (i = 0; i < count.length;i++)
			count[i] = another.count[i];
		
	}

}
