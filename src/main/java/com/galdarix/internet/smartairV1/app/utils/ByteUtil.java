package com.galdarix.internet.smartairV1.app.utils;

/**
 * Big-endian conversion between int and 4 bytes, as used in the frame headers.
 */
public class ByteUtil {

	/**
	 * Reads b[0..3] as a big-endian int: {0x00,0x00,0x27,0x18} gives 10008.
	 */
	public static int bytes2IntBE(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	/**
	 * The inverse of bytes2IntBE: 10008 gives {0x00,0x00,0x27,0x18}.
	 */
	public static byte[] int2BytesBE(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}
}
