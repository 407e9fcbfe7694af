/*
 * Round-trips a negative int and a 2500-byte UTF-8 string, larger than Pack's first 256-byte
 * buffer, then checks that reading past the end throws.
 */
package com.yy.ent.commons.protopack.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.yy.ent.commons.protopack.exception.UnpackException;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PackTest {

	@Test
	public void unpackReadsBackWhatPackWroteAndNotPastTheEnd() {
		StringBuilder text = new StringBuilder();
		while (text.length() < 1000) {
			// Each 4-char unit is 10 UTF-8 bytes, so the 250 units make 2500.
			text.append("数据包 ");
		}
		Pack pack = new Pack();
		pack.pushInt(-5);
		pack.pushString(text.toString());
		ByteBuffer packed = pack.getBuffer();
		byte[] bytes = new byte[packed.remaining()];
		packed.get(bytes);

		Unpack up = new Unpack(bytes);
		assertEquals(-5, up.popInt());
		assertEquals(text.toString(), up.popString());
		try {
			up.popInt();
			fail();
		} catch (UnpackException e) {
		}
	}
}
