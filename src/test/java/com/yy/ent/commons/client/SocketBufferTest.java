/*
 * Checks SocketBuffer's framing and sizing directly. Appends put a 4-byte little-endian size,
 * header included, in front of the body. Both buffers grow past 262144 for a large frame and come
 * back to that size later.
 */
package com.yy.ent.commons.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class SocketBufferTest {

	@Test
	public void bothAppendOverloadsWriteTheSameFrame() {
		SocketBuffer sb = new SocketBuffer();
		byte[] bytes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		byte[] padded = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0 };
		sb.appendToWriteBuffer(bytes);
		// Bytes 2 to 11 of padded are the same ten bytes, so both frames must match.
		sb.appendToWriteBuffer(padded, 2, 10);
		ByteBuffer pending = sb.duplicateAndChangeWriteBuf().order(
				ByteOrder.LITTLE_ENDIAN);
		assertEquals(28, pending.remaining());
		assertEquals(14, pending.getInt(0));
		ByteBuffer first = pending.duplicate();
		first.limit(14);
		pending.position(14);
		assertEquals(first, pending);
		// Taking the pending bytes resets the write buffer for the next appends.
		assertEquals(0, sb.getWriteBuffer().position());
	}

	@Test
	public void theWriteBufferGrowsAndShrinksBackOnlyWhenThePacketFits() {
		SocketBuffer sb = new SocketBuffer();
		sb.appendToWriteBuffer(new byte[300000]);
		// 300004 bytes exceed 262144, so the capacity doubles to 524288.
		assertEquals(524288, sb.getWriteBuffer().capacity());
		assertEquals(300004, sb.duplicateAndChangeWriteBuf().remaining());
		sb.appendToWriteBuffer(new byte[300000]);
		assertEquals(300004, sb.duplicateAndChangeWriteBuf().remaining());
		sb.appendToWriteBuffer(new byte[10]);
		// Only a frame small enough for the default size brings the capacity back to 262144.
		assertEquals(262144, sb.getWriteBuffer().capacity());
		assertEquals(14, sb.duplicateAndChangeWriteBuf().remaining());
	}

	@Test
	public void theReadBufferGrowsForALargeFrameShrinksBackAndRefusesMoreThanItsMaximum() {
		SocketBuffer sb = new SocketBuffer();
		// As the non-blocking reader does: fill, flip, take the header, make room for the body.
		ByteBuffer read = sb.getReadBuffer();
		read.putInt(300004);
		read.put((byte) 7);
		read.put(new byte[199999]);
		read.flip();
		read.getInt();
		// The buffer object is replaced, so getReadBuffer is fetched again, and the 200000 unread
		// bytes move to its start.
		sb.incCapacity(300000);
		read = sb.getReadBuffer();
		assertEquals(524288, read.capacity());
		assertEquals(200000, read.remaining());
		assertEquals(7, read.get(0));

		read.compact();
		sb.decCapacity();
		read = sb.getReadBuffer();
		assertEquals(262144, read.capacity());
		assertEquals(200000, read.position());
		assertEquals(7, read.get(0));

		try {
			// A request for 2097153 bytes is refused with BufferOverflowException rather than
			// allocated.
			sb.incCapacity(2097153);
			fail();
		} catch (BufferOverflowException e) {
		}
	}
}
