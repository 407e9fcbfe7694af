/*
 * Serializes packet fields into a growing little-endian buffer, alongside an untyped attachment;
 * getBuffer gives a read view without disturbing later pushes.
 */
package com.yy.ent.commons.protopack.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 打包：little-endian values appended to a buffer that grows as needed. The attachment carries the
 * protocol type that sendPacket puts into the frame header.
 */
public class Pack {
	private ByteBuffer buffer = ByteBuffer.allocate(256).order(
			ByteOrder.LITTLE_ENDIAN);
	private Object attachment;

	public void pushInt(int value) {
		ensureCapacity(4);
		buffer.putInt(value);
	}

	/**
	 * The UTF-8 bytes after an int length.
	 */
	public void pushString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		pushInt(bytes.length);
		ensureCapacity(bytes.length);
		buffer.put(bytes);
	}

	/**
	 * @return the packed bytes, position at the first and limit after the last
	 */
	public ByteBuffer getBuffer() {
		// The duplicate leaves this pack's position alone for further pushes, but it comes back
		// big-endian, so set LITTLE_ENDIAN before reading ints from it.
		ByteBuffer packed = buffer.duplicate();
		packed.flip();
		return packed;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	private void ensureCapacity(int increament) {
		if (buffer.remaining() < increament) {
			// Grows to double or to just enough, whichever is larger, and the new buffer is set
			// little-endian again: at position 8 with 2500 more bytes, max(512, 2508) gives 2508.
			ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(
					buffer.capacity() * 2, buffer.position() + increament));
			newBuffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.flip();
			newBuffer.put(buffer);
			buffer = newBuffer;
		}
	}
}
