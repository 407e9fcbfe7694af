/*
 * Reads a byte array through a little-endian cursor; each pop checks bounds first, so a short or
 * corrupt frame gives UnpackException instead of a buffer error.
 */
package com.yy.ent.commons.protopack.base;

import com.yy.ent.commons.protopack.exception.UnpackException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 解包：reads back, in order, the little-endian values that Pack wrote. Reading past the end
 * throws UnpackException.
 */
public class Unpack {
	private ByteBuffer buffer;
	private Object attachment;

	public Unpack(byte[] bytes) {
		buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public int popInt() {
		need(4);
		return buffer.getInt();
	}

	public String popString() {
		int length = popInt();
		// need also refuses a negative length from a corrupt prefix, which would otherwise fail
		// when the array is sized.
		need(length);
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	private void need(int size) {
		if (size < 0 || buffer.remaining() < size) {
			throw new UnpackException("Unpack need " + size + " bytes, "
					+ buffer.remaining() + " left");
		}
	}
}
