package com.garsavio.ob.ocsipra;

/*
 * Hash functions over byte arrays and int arrays.  The first argument is
 * an initial 32-bit value that is hashed into the result.
 */
public class JenkinsHash
	{
	/**
	 * Hashes length bytes of k starting at start_pos, reading each group of four as a
	 * little-endian 32-bit word. start_pos + length must lie within k. A length of 0 still runs
	 * the final mix, so the result depends only on c.
	 */
	public static int hashBytes (int c, final byte[] k, int start_pos, int length)
		{
		int a,b,len;

		/* Set up the internal state */
		len = length;
		a = b = 0x9e3779b9;  /* the golden ratio; an arbitrary value */
		int pos = start_pos;

		/*---------------------------------------- handle most of the key */
		while (len >= 12)
			{
			// The & 0xff keeps Java's signed bytes from sign-extending. Without it, a byte such as
			// 0x80 would set all the upper bits of the word.
			a += (k[pos + 0]&0xff) + ((k[pos + 1]&0xff)<<8) + ((k[pos + 2]&0xff)<<16) + ((k[pos + 3]&0xff)<<24);
			b += (k[pos + 4]&0xff) + ((k[pos + 5]&0xff)<<8) + ((k[pos + 6]&0xff)<<16) + ((k[pos + 7]&0xff)<<24);
			c += (k[pos + 8]&0xff) + ((k[pos + 9]&0xff)<<8) + ((k[pos + 10]&0xff)<<16) + ((k[pos + 11]&0xff)<<24);
			// All arithmetic wraps modulo 2^32. The >>> shifts must stay unsigned, because >>
			// would give different results for negative values.
			a -= b; a -= c; a ^= c>>>13;
			b -= c; b -= a; b ^= a<<8;
			c -= a; c -= b; c ^= b>>>13;
			a -= b; a -= c; a ^= c>>>12;
			b -= c; b -= a; b ^= a<<16;
			c -= a; c -= b; c ^= b>>>5;
			a -= b; a -= c; a ^= c>>>3;
			b -= c; b -= a; b ^= a<<10;
			c -= a; c -= b; c ^= b>>>15;
			pos += 12; len -= 12;
			}

		/*------------------------------------- handle the last 11 bytes */
		c += length;
		// Because length was added to c first, the tail bytes for c start at bit 8. A 12-byte key
		// runs one loop round, reaches this point with len 0, and is mixed again below.
		switch(len)		  /* all the case statements fall through */
			{
			case 11: c+=((k[pos + 10]&0xff)<<24);
			case 10: c+=((k[pos + 9]&0xff)<<16);
			case 9: c+=((k[pos + 8]&0xff)<<8);
				  /* the first byte of c is reserved for the length */
			case 8: b+=((k[pos + 7]&0xff)<<24);
			case 7: b+=((k[pos + 6]&0xff)<<16);
			case 6: b+=((k[pos + 5]&0xff)<<8);
			case 5: b+=(k[pos + 4]&0xff);
			case 4: a+=((k[pos + 3]&0xff)<<24);
			case 3: a+=((k[pos + 2]&0xff)<<16);
			case 2: a+=((k[pos + 1]&0xff)<<8);
			case 1: a+=(k[pos + 0]&0xff);
	 		 /* case 0: nothing left to add */
			}
		// This final mix always runs, even when the loop consumed every byte.
		a -= b; a -= c; a ^= c>>>13;
		b -= c; b -= a; b ^= a<<8;
		c -= a; c -= b; c ^= b>>>13;
		a -= b; a -= c; a ^= c>>>12;
		b -= c; b -= a; b ^= a<<16;
		c -= a; c -= b; c ^= b>>>5;
		a -= b; a -= c; a ^= c>>>3;
		b -= c; b -= a; b ^= a<<10;
		c -= a; c -= b; c ^= b>>>15;

		return c;
		}

	/*
	 * Hash an array of 32-bit values, three at a time.
	 */
    	public static int hashInts (int c, final int[] in, int start_pos, int length)
		{
		int a,b,len;

		/* Set up the internal state */
		len = length;
		a = b = 0x9e3779b9;  /* the golden ratio; an arbitrary value */
		int pos = start_pos;

		/*---------------------------------------- handle most of the key */
		while (len >= 3)
			{
			a += in[pos + 0];
			b += in[pos + 1];
			c += in[pos + 2];
			a -= b; a -= c; a ^= c>>>13;
			b -= c; b -= a; b ^= a<<8;
			c -= a; c -= b; c ^= b>>>13;
			a -= b; a -= c; a ^= c>>>12;
			b -= c; b -= a; b ^= a<<16;
			c -= a; c -= b; c ^= b>>>5;
			a -= b; a -= c; a ^= c>>>3;
			b -= c; b -= a; b ^= a<<10;
			c -= a; c -= b; c ^= b>>>15;
			pos += 3; len -= 3;
			}

		/*------------------------------------- handle the last 2 at most 2 */
		c += length;
		// At most two words remain here, so c receives only the length and never a tail word.
		switch(len)		  /* all the case statements fall through */
			{
			case 2: b+=in[pos + 1];
			case 1: a+=in[pos + 0];
			}
		a -= b; a -= c; a ^= c>>>13;
		b -= c; b -= a; b ^= a<<8;
		c -= a; c -= b; c ^= b>>>13;
		a -= b; a -= c; a ^= c>>>12;
		b -= c; b -= a; b ^= a<<16;
		c -= a; c -= b; c ^= b>>>5;
		a -= b; a -= c; a ^= c>>>3;
		b -= c; b -= a; b ^= a<<10;
		c -= a; c -= b; c ^= b>>>15;

		return c;
		}

	/*
	 * Hash three values together with the initial value c, using a
	 * single mixing round.
	 */
	public static int mix (int c, int b, int b2, int a)
		{
		// This is a single round of the same mix. c and a are summed into the third word, and only
		// that word is returned.
		int x = 0x9e3779b9 + b;
		int y = 0x9e3779b9 + b2;
		int z = c + a;
		x -= y; x -= z; x ^= z>>>13;
		y -= z; y -= x; y ^= x<<8;
		z -= x; z -= y; z ^= y>>>13;
		x -= y; x -= z; x ^= z>>>12;
		y -= z; y -= x; y ^= x<<16;
		z -= x; z -= y; z ^= y>>>5;
		x -= y; x -= z; x ^= z>>>3;
		y -= z; y -= x; y ^= x<<10;
		z -= x; z -= y; z ^= y>>>15;

		return z;
		}
	}
