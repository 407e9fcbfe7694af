/*
 * Packs and unpacks the frame header int; parse undoes combine while the size fits in 28 bits.
 */
package com.yy.ent.commons.base.protocoltool;

/**
 * The first int of a frame: the protocol type in the top 4 bits and the frame size, header
 * included, in the low 28 bits. Type 0 gives the plain size.
 */
public class ProtocolValue {
	private static final int SIZE_BITS = 28;
	private static final int SIZE_MASK = (1 << SIZE_BITS) - 1;

	public static int combine(int len, byte type) {
		// For example, combine(14, (byte) 5) gives 0x5000000E, and parse of that gives {5, 14}.
		return (type << SIZE_BITS) | len;
	}

	/**
	 * @return {type, size}
	 */
	public static int[] parse(int value) {
		return new int[] { value >>> SIZE_BITS, value & SIZE_MASK };
	}
}
