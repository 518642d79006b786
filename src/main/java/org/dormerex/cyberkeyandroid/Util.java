package org.dormerex.cyberkeyandroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	static final int DORMEREX_MAX_DATE_UTC = 2147385600;
	public static final int beginTimeSecs = 820454400;

	static final byte[] statusCommand = { 0x33, 0x01, 0x01, 0x00, 0x00, 0x2E, 0x33, 0x2E, 0x33, 0x01, (byte) 0xFF, 
	    	0x33, 0x01, 0x2E, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x2E, 0x33, 
	    	0x01, (byte) 0xFF, 0x33, 0x01, 0x2E, (byte) 0xFF, 0x33, 0x01, 0x01, 0x00, 0x00, 0x2E, 0x33, 0x2E, 0x33, 0x01, 
	    	(byte) 0xFF, 0x33, 0x01, 0x2E, (byte) 0xFF, (byte) 0xFF, 0x71, (byte) 0xAA };
	    	    	
	// Magic parity table to compute the CRC16
	private static short[] oddparity = {0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0};

	public static byte[] getStatusCommand() {
		return statusCommand;
	}
	
	/**
	 * Always two upper-case digits; for example, 10 gives "0A" and (byte)-1 gives "FF".
	 */
	public static String returnHexByte(byte b) {
		String bs = Integer.toHexString(b & 0xFF).toUpperCase();
		if(bs.length() == 1) {
			bs = "0" + bs;
		}
		return bs;
	}
	
	public static void printHexBytes(ConfigureKey ck, byte[] b) {
		int l = b.length;
		if(l == 0) {
			ck.appendText("No bytes to print", false);
		} else {
			for(int k = 0; k < l; k++) {
				// Starts a new line after every 16 bytes.
				if(k % 16 == 0 && k != 0) {
					ck.appendText("\n", true);
				}
				Util.printHexByte(ck, b[k]);
				ck.appendText(" ", true);
			}
			ck.appendText("\n", true);
		}
	}	
	
	public static void printHexBytes(ConfigureKey ck, byte[] b, int count) {
		int l = count;
		if(l == 0) {
			ck.appendText("No bytes to print", false);
		} else {
			for(int k = 0; k < l; k++) {
				if(k % 16 == 0 && k != 0) {
					ck.appendText("\n", true);
				}
				Util.printHexByte(ck, b[k]);
				ck.appendText(" ", true);
			}
			ck.appendText("\n", true);
		}
	}
	
	public static void printHexByte(ConfigureKey ck, byte b) {
		String bs = Integer.toHexString(b & 0xFF).toUpperCase();
		if(bs.length() == 1) {
			bs = "0" + bs;
		}
		ck.appendText(bs, true);
	}

    public static String printBytesToString(byte[] bytes, int offset, int len, boolean allOnOneLine) {
        // A null array gives the text "null" rather than throwing.
        if (bytes == null) {
            return "null";
        }
        final StringBuilder buf = new StringBuilder(64 + len * 3);
        for (int i = 0, n = 0; i < len; i++, n++) {
            final byte b = bytes[offset + i];
            if (!allOnOneLine && n % 16 == 0 && n != 0) {
                // wrap lines every 16 bytes
                buf.append('\n');
            } else if (n != 0) {
                // spaces between bytes
                buf.append(' ');
            }
            final String bs = Integer.toHexString(b & 0xFF);
            if (bs.length() == 1) {
                buf.append('0');
            }
            buf.append(bs);
        }
        return buf.toString().toUpperCase();
    }
	
	/**
	 * Keeps only the low 16 bits; for example, 0x12345 gives {0x23, 0x45}.
	 */
	public static byte[] intToTwoBEBytes(int i) {
		byte b[] = {0,0};
		ByteBuffer bbuf = ByteBuffer.allocate(4);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putInt(i);
		for(int k = 2; k < 4; k++)
			b[k-2] = bbuf.get(k);
		return b;
	}
	
	//actually takes 4 bytes...
	public static int BEBytesToInt(byte[] b) {
		// Any length other than 4 returns 0, which cannot be told apart from a real zero.
		if(b.length != 4) 
			return 0;
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		return bbuf.getInt();
	}
	
	public static int twoBEBytesToInt(byte[] b) {
		// Zero-padding makes the result unsigned; for example, {0xFF, 0xFF} gives 65535, not -1.
		byte[] bb = {0,0,b[0],b[1]};
		return BEBytesToInt(bb);
	}
	
	public static short ByteToShort(byte b) {
		return Util.getUnsignedByte(b);
	}
	
	public static short getUnsignedByte(byte b) {
		return (short)(b & 0xFF);
	}
	
	//takes 4 bytes
	public static long fourBEBytesToLong(byte[] b) {
		// The bytes are reversed and the high four bytes are zero, so the result is unsigned; for
		// example, {0x80, 0, 0, 0} gives 2147483648.
		byte[] bb = {b[3],b[2],b[1],b[0], 0, 0, 0, 0};
		return LEBytesToLong(bb);
	}
	
	//takes 8 bytes
	public static long LEBytesToLong(byte[] b) {
		if(b.length != 8)
			return 0;
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		bbuf.order(ByteOrder.LITTLE_ENDIAN);
		return bbuf.getLong();
	}
	
	/**
	 * Seconds since beginTimeSecs, capped at DORMEREX_MAX_DATE_UTC so the cast to int cannot
	 * overflow.
	 */
	public static int getDormerexTime() {
		long currentTime = System.currentTimeMillis();
		currentTime = currentTime/1000 - beginTimeSecs;
		if(currentTime > DORMEREX_MAX_DATE_UTC)
			return DORMEREX_MAX_DATE_UTC;
		else 
			return (int) currentTime;
	}
	
	/**
	 * kid needs at least four bytes; for example, "AB" with {1, 2, 3, 0xFF} gives "AB010203FF".
	 */
	public static String makeStringID(String productID, byte[] kid) {
		String hs1 = Integer.toHexString(kid[0] & 0xFF).toUpperCase();
		if(hs1.length() == 1)
			hs1 = "0" + hs1;
		String hs2 = Integer.toHexString(kid[1] & 0xFF).toUpperCase();
		if(hs2.length() == 1)
			hs2 = "0" + hs2;
		String hs3 = Integer.toHexString(kid[2] & 0xFF).toUpperCase();
		if(hs3.length() == 1)
			hs3 = "0" + hs3;
		String hs4 = Integer.toHexString(kid[3] & 0xFF).toUpperCase();
		if(hs4.length() == 1)
			hs4 = "0" + hs4;
		return (productID + hs1 + hs2 + hs3 + hs4);
	}
	
	/**
	 * Expects an even number of hex digits, two per output byte; for example, "1F" gives 0x1F.
	 */
	public static byte[] hexAsciiToBinary(byte[] b) {
		int l = b.length;
		byte[] retVal = new byte[l/2];
		int i = 0;
		for(int k = 0; k < l; k+=2) {
			retVal[i++] = (byte) ((mkBin((char)b[k]) << 4) +  mkBin((char)b[k+1]));
		}
		return retVal;
	}
	
	private static int mkBin(char ch) {
		if (ch == '0') ch = 0x00;
		if (ch == '1') ch = 0x01;
		if (ch == '2') ch = 0x02;
		if (ch == '3') ch = 0x03;
		if (ch == '4') ch = 0x04;
		if (ch == '5') ch = 0x05;
		if (ch == '6') ch = 0x06;
		if (ch == '7') ch = 0x07;
		if (ch == '8') ch = 0x08;
		if (ch == '9') ch = 0x09;
		if (ch == 'A' || ch == 'a') ch = 0x0A;
		if (ch == 'B' || ch == 'b') ch = 0x0B;
		if (ch == 'C' || ch == 'c') ch = 0x0C;
		if (ch == 'D' || ch == 'd') ch = 0x0D;
		if (ch == 'E' || ch == 'e') ch = 0x0E;
		if (ch == 'F' || ch == 'f') ch = 0x0F;
		return ch;
	}
	
	/**
	 * Returns 0 when count exceeds the array length, and also for empty input; only the low 16
	 * bits of the result are used.
	 */
	public static int CRC16(byte[] b, int count) {
		if(count > b.length)
			return(0);
		int crc = 0;
		int byte1;
		for(int i = 0; i < count; i++)
		{
			byte1 = b[i];
			byte1 = ((crc ^ byte1) & 0xFF);	// Compute X^16, X^15, X^2, & X^1 terms
			crc = ((crc >> 8)&0xFF);				// Divide by x^8 per right shift of 8
			// When generalized by table look-up scheme, just pick 
     		// up the quotient has high 16 bits of CRC so that	
    		// we can XOR it in and resume processing.
    		// Add in quotient terms X^8, X^5, & X^4 based on
    		// low order 4 bits of x^8 quotient
    		// Use nibbles to index into parity table
			if((oddparity[byte1 & 0x0F] ^ oddparity[byte1 >> 4]) != 0) {
				crc = (crc ^ 0xC001);
			}
			byte1 = byte1 << 6;
			crc = (crc ^ byte1);
			byte1  = byte1 << 1;
			crc = (crc ^ byte1);
		}
		return crc;
	}
	
	/**
	 * Bitwise CRC8 that processes bits least-significant first; returns 0 when count exceeds the
	 * array length or is 0.
	 */
	public static byte CRC8(byte[] b, int count) {
		if(count > b.length)
			return(0);
		short data;		// Current byte of data to process for CRC8
		short Feedback;	// Flag and index for CRC alogrithm processing
		short crc = 0;// Initialize CRC for start of 1-wire transfers
		for(int i = 0; i < count; i++)
		{
			data = getUnsignedByte(b[i]);

		    // Compute new CRC as each data bit is shifted out.
		    //
			for(int bit = 0; bit < 8; bit++) {
		        // Build XOR mask for feedback for CRC algorithm
				Feedback = (short) ((data ^ crc) & 0x01);
		        // Generate feedback for shift and CRC
			    crc >>= 1;
		        // Next data bit, set bit in accumulator
				data >>= 1;
		        // Apply algorithm feedback mask to CRC if needed
				if(Feedback != 0) {
					// 0x8C is the bit-reversed form of x^8 + x^5 + x^4 + 1.
					crc ^= 0x8C;
				}	
			}
		}
		return (byte)crc;
	}
	
	/**
	 * Returns the 20-byte SHA-1 digest, or null if the platform has no SHA-1.
	 */
	public static byte[] stringPinToBytes(String pin) {
		ByteBuffer bbuff = Charset.forName("ASCII").encode(pin);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			return digest.digest(bbuff.array());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
