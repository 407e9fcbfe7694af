/*
 * Checks the header round trip at a 64 MiB size, well inside the 28 size bits, and that type 0
 * leaves the length unchanged.
 */
package com.yy.ent.commons.base.protocoltool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolValueTest {

	@Test
	public void typeAndSizeComeBackWholeAndTypeZeroGivesThePlainLength() {
		int size = 64 * 1024 * 1024;
		assertArrayEquals(new int[] { 9, size },
				ProtocolValue.parse(ProtocolValue.combine(size, (byte) 9)));
		assertEquals(14, ProtocolValue.combine(14, (byte) 0));
	}
}
