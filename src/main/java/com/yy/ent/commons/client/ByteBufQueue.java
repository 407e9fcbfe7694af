/*
 * Queue of outgoing buffers plus one "current" buffer drawn from it on demand. getCurBuf keeps
 * returning the same buffer until removeCur, so a partly written buffer is resumed. size excludes
 * the current buffer.
 */
package com.yy.ent.commons.client;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class ByteBufQueue {
	private static final int QUEUE_SIZE = 1000 * 10;
	private LinkedBlockingQueue<ByteBuffer> bufQueue;
	/** 当前操作对象 **/
	private ByteBuffer curBuf;

	public ByteBufQueue() {
		bufQueue = new LinkedBlockingQueue<ByteBuffer>(QUEUE_SIZE);
	}

	public ByteBufQueue(int allocSize) {
		bufQueue = new LinkedBlockingQueue<ByteBuffer>(allocSize);
	}

	public void add(byte[] bytes, int offset, int length) {
		ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
		add(buf);
	}

	public void add(ByteBuffer data) {
		// LinkedBlockingQueue.add throws IllegalStateException once the capacity is reached.
		bufQueue.add(data);
	}

	public ByteBuffer getCurBuf() {
		if (curBuf == null) {
			curBuf = bufQueue.poll();
		}
		return curBuf;
	}

	public void removeCur() {
		curBuf = null;
	}

	public int size() {
		return bufQueue.size();
	}

}
