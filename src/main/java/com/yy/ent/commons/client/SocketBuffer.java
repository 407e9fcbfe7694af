/*
 * Keeps a pair of little-endian byte buffers for a socket connection. Outgoing packets get a
 * 4-byte length header and queue in the write buffer, while callers fill and drain the read buffer
 * themselves. Each buffer starts at the default capacity, grows to at least double (capped at the
 * maximum) when a request does not fit, and shrinks back when its data falls under the default.
 * Resizing replaces the buffer object, so callers must fetch it again through the getters
 * afterwards.
 */
package com.yy.ent.commons.client;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class SocketBuffer {
	private static Logger m_logger = Logger.getLogger(SocketBuffer.class);

	// the socket write and read buffer
	private int m_maxCapacity = 2097152;
	/**
	 * Defaults: 262144 bytes (256 KiB) is the starting and shrink-back size; m_maxCapacity,
	 * 2097152 bytes (2 MiB), caps any growth.
	 */
	private int m_capacity = 262144;

	private ByteBuffer m_readbuf = ByteBuffer.allocate(m_capacity);
	private ByteBuffer m_writebuf = ByteBuffer.allocate(m_capacity);

	public SocketBuffer() {
		// Only these two initial buffers are set here; every replacement buffer copies the order
		// of the one it replaces, so length headers stay little-endian.
		m_readbuf.order(ByteOrder.LITTLE_ENDIAN);
		m_writebuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * 读缓冲已被扩大、且当前数据少于默认容量时，缩回默认容量。
	 */
	public void decCapacity() {

		if (m_readbuf.capacity() == m_capacity) {
			return;
		}
		// Treats position as the count of bytes held, so the read buffer is expected to be in
		// write mode here.
		int size = m_readbuf.position();
		if (size < m_capacity) {
			m_logger.info(" before decCapacity:" + m_readbuf.toString());

			ByteBuffer newBuffer = ByteBuffer.allocate(m_capacity);
			newBuffer.order(m_readbuf.order());
			// Flip limits the copy to the bytes held. With capacity 524288 and position 1000, the
			// new 262144-byte buffer ends at position 1000, still in write mode.
			m_readbuf.flip();
			newBuffer.put(m_readbuf);
			m_readbuf = newBuffer;
			m_logger.info(" after decCapacity:" + m_readbuf.toString());

		}
	}

	/**
	 * @param increament 需要扩大的大小
	 * @throws BufferOverflowException
	 */
	public void incCapacity(int increament) throws BufferOverflowException {
		int rem = m_readbuf.capacity() - m_readbuf.position();
		if (rem > increament) {
			return;
		}

		if (increament > m_maxCapacity) {

			m_logger.error("ReadBuffer maximun size reached " + m_maxCapacity);
			throw new BufferOverflowException();
		}

		// With capacity 262144, 100 bytes remaining and increament 300000: required is 562044,
		// doubling gives 524288, so the new capacity is 562044.
		int requiredCapacity = m_readbuf.capacity() + increament
				- m_readbuf.remaining();
		int tmpCap = Math.max(m_readbuf.capacity() * 2, requiredCapacity);
		int newCapacity = Math.min(tmpCap, m_maxCapacity);
		int addCapacity = newCapacity - m_readbuf.capacity();

		if (newCapacity == m_maxCapacity) {
			m_logger.warn("use the maxCapacity ReadBuffer,the m_maxCapacity="
					+ m_maxCapacity);
		}
		m_logger.info("before incCapacity:" + m_readbuf.toString()
				+ ",increament=" + addCapacity);

		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		newBuffer.order(m_readbuf.order());
		// Copies only position..limit of the old buffer, so the caller must have flipped it into
		// read mode first.
		newBuffer.put(m_readbuf);
		m_readbuf = newBuffer;

		// 切换为读模式
		m_readbuf.flip();

		m_logger.info("after incCapacity:" + m_readbuf.toString()
				+ ",increament=" + addCapacity);
	}

	public synchronized void appendToWriteBuffer(byte[] bytes) {
		// 算全长度，多加一个int的头长度
		this.ensureWriteBufferCapacity(bytes.length + 4);
		// A 10-byte array is queued as a header holding 14, then the 10 bytes.
		m_writebuf.putInt(bytes.length + 4);
		m_writebuf.put(bytes);
	}

	public synchronized void appendToWriteBuffer(byte[] bytes, int offset,
			int length) {
		// 算全长度，多加一个int的头长度
		int size = length + 4;
		this.ensureWriteBufferCapacity(size);
		// As in the single-argument overload, the header counts its own 4 bytes.
		m_writebuf.putInt(size);
		m_writebuf.put(bytes, offset, length);
	}

	/**
	 * @param increament 需要增加或者减少的大小
	 */
	private void ensureWriteBufferCapacity(int increament) {
		m_logger.info("ensureWriteBufferCapacity increament" + increament
				+ "  m_writebuf.capacity=" + m_writebuf.capacity()
				+ " position:" + m_writebuf.position() + " limit:"
				+ m_writebuf.limit());

		// The write buffer stays in write mode, so position is the number of bytes waiting to be
		// sent.
		int rem = m_writebuf.capacity() - m_writebuf.position();
		// 目前的剩余数 > 要加的数
		if (rem > increament) {
			// In decWriteBuffer, size works out to the bytes held plus the packet length.
			decWriteBuffer(increament);
		} else {
			incWriteBuffer(increament);
		}
	}

	private void incWriteBuffer(int increament) {
		if (increament > m_maxCapacity) {
			m_logger.info("WriteBuffer maximun size reached " + m_maxCapacity);
			throw new BufferOverflowException();
		}

		// 至少扩到能放下新包，一般翻倍，但不超过最大容量
		int requiredCapacity = m_writebuf.capacity() + increament
				- m_writebuf.remaining();
		// With capacity 262144, position 262140 and a 14-byte packet: remaining is 4, required is
		// 262154, doubling wins at 524288.
		int tmpCap = Math.max(m_writebuf.capacity() * 2, requiredCapacity);
		int newCapacity = Math.min(tmpCap, m_maxCapacity);

		if (newCapacity == m_maxCapacity) {
			m_logger.warn("use the maxCapacity WriteBuffer,the m_maxCapacity="
					+ m_maxCapacity);
		}
		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		newBuffer.order(m_writebuf.order());
		// Flipping lets put copy the pending bytes 0..position, leaving the new buffer's position
		// after them, ready for the next append.
		m_writebuf.flip(); // when we send the data, we did'nt flip
		newBuffer.put(m_writebuf);
		m_writebuf = newBuffer;
		m_logger.info("incCapacity WriteBuffer,the newCapacity=" + newCapacity
				+ ",packet size=" + (increament + 4));
	}

	private void decWriteBuffer(int increament) {
		m_logger.info("decWriteBuffer decreament " + increament
				+ " m_capacity=" + m_capacity);
		if (m_writebuf.capacity() == m_capacity) {
			return;
		}
		// Shrinks only when the pending bytes plus the new packet fit in the default size.
		int size = (m_writebuf.position() + increament);
		if (size < m_capacity) {

			ByteBuffer newBuffer = ByteBuffer.allocate(m_capacity);
			newBuffer.order(m_writebuf.order());
			m_writebuf.flip();
			newBuffer.put(m_writebuf);
			m_writebuf = newBuffer;

			m_logger.info("decCapacity WriteBuffer,the old buffer size=" + size
					+ " m_capacity=" + m_capacity);
		} else {
			m_logger.info("decWriteBuffer size>= m_capacity size=" + size
					+ " m_capacity=" + m_capacity);
		}
	}

	// @return NIOBuffer
	public ByteBuffer getWriteBuffer() {
		return m_writebuf;
	}

	// @return NIOBuffer
	public ByteBuffer duplicateAndChangeWriteBuf() {
		ByteBuffer dbf = m_writebuf.duplicate();
		dbf.flip();
		// The flipped duplicate's remaining equals the old position, so this resets the write
		// buffer to position 0. The duplicate shares its content, so the returned bytes must be
		// sent before the next append overwrites them.
		m_writebuf.position(m_writebuf.position() - dbf.remaining());
		return dbf;
	}

	// @return NIOBuffer
	public ByteBuffer getReadBuffer() {
		// Returns the live buffer; a later incCapacity or decCapacity replaces it.
		return m_readbuf;
	}

	public static void main(String[] args) {
		SocketBuffer sbf = new SocketBuffer();
		System.out.println("write 8 bytes");
		sbf.getReadBuffer().putDouble(12112.0000000);
		System.out.println(sbf.getReadBuffer().toString());
		System.out.println("read 2 bytes");
		sbf.getReadBuffer().flip();
		sbf.getReadBuffer().get();
		sbf.getReadBuffer().get();
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("incCapacity 50 bytes");
		// After reading 2 of 8 bytes, 262142 bytes of room exceed 50, so this returns without
		// resizing.
		sbf.incCapacity(50);
		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("write 8 bytes");
		sbf.getReadBuffer().putDouble(13333333.0000000);
		System.out.println(sbf.getReadBuffer().toString());

		System.out.println("read all bytes");
		sbf.getReadBuffer().flip();
		System.out.println(sbf.getReadBuffer().toString());

		// Compacting a buffer that is already in write mode moves the unused space forward:
		// position becomes 262130, and compacting once more brings it back to 14.
		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());
		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());
		sbf.getReadBuffer().compact();
		System.out.println(sbf.getReadBuffer().toString());
	}

}
