/*
 * Synchronous TCP client that frames each message with a 4-byte header and reads replies on the
 * calling thread. The header value counts itself, so it is payload length plus 4. sendPacket folds
 * a protocol type into that header with ProtocolValue.combine, and receivePacket splits it back
 * with ProtocolValue.parse, attaching the type to the returned Unpack. Only the send paths connect
 * on demand. On any exception, send and receive call reconnect and then throw NetworkException, so
 * the caller must resend. Each frame's write, or header-plus-body read, runs under the object's
 * monitor so concurrent callers do not interleave bytes.
 */
package com.yy.ent.commons.client;

import com.yy.ent.commons.base.protocoltool.ProtocolValue;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * 阻塞型socket客户端
 * 
 * @param <S>
 *            发送数据包
 * @param <R>
 *            接受数据包
 */
public abstract class BlockingClient<S extends Packet, R extends Packet>
		implements Client<S, R> {
	protected Socket socket = null;
	public String ip;
	public int port;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	/**
	 * Size cap checked by receiveBytes; receivePacket checks a local constant of the same value
	 * instead.
	 */
	protected int maxPacketSize = 64 * 1024 * 1024;
	/**
	 * Read timeout in milliseconds, applied in reconnect. It starts at 0, which for a Socket means
	 * block without limit.
	 */
	protected int soTimeout;
	protected static Logger m_logger = Logger
			.getLogger(BlockingClient.class);

	protected boolean isTransient = false; // 如果是transient，发送之后立即关闭连接

	public BlockingClient(String ip, int port) {
		this(ip, port, false);
	}

	public BlockingClient(String ip, int port, boolean isTransient) {
		this.ip = ip;
		this.port = port;
		this.isTransient = isTransient;
	}

	public String getLocalIp() {
		if (socket != null) {
			return socket.getLocalAddress().getHostAddress();
		}
		return null;
	}

	public int getLocalPort() {
		if (socket != null) {
			return socket.getLocalPort();
		}
		return 0;
	}

	/**
	 * new Socket(ip, port) connects at once and blocks until connected or failing. A close failure
	 * on the old socket is only logged, so a fresh socket is still opened.
	 */
	public void reconnect() throws Exception {
		if (socket != null) {
			try {
				close();
			} catch (IOException e) {
				m_logger.error("Close socket error,", e);
			}
		}
		socket = new Socket(ip, port);
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		socket.setSoTimeout(soTimeout); // 仅对阻塞方式读取有效
		m_logger.info("socket connected,info=" + this.toString());
	}

	public boolean isConnected() {
		if (socket == null) {
			return false;
		}
		// Socket.isConnected stays true after close, so isClosed must also be checked for a closed
		// socket to report false.
		return socket.isConnected() && !socket.isClosed();
	}

	
	public void close() throws IOException {
		if (socket != null && !socket.isClosed()) {
			try {
				// Sends end-of-stream before closing. The finally still closes the socket if
				// shutdownOutput throws.
				socket.shutdownOutput();
			} finally {
				socket.close();
			}
			m_logger.warn("after socket close,info=" + this.toString());
		}
	}

	public void setTimeout(int soTimeout) throws Exception {
		// Zero, negative and unchanged values are ignored, so a positive timeout cannot be reset
		// to blocking here. The value is stored even while disconnected so that reconnect applies
		// it later. Errors applying it are logged, not thrown.
		if (soTimeout <= 0 || soTimeout == this.soTimeout) {
			return;
		}
		this.soTimeout = soTimeout;
		try {
			if (socket != null && isConnected()) {
				socket.setSoTimeout(soTimeout);
			}
		} catch (Exception e) {
			m_logger.error("", e);
		}
	}

	protected void sendBytes(byte[] bytes) throws Exception {
		try {
			if (!isConnected()) {
				reconnect();
			}
			// Plain length header with no protocol type: a 10-byte payload gives the int 14,
			// written little-endian.
			ByteBuffer out = ByteBuffer.allocate(4);
			out.order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(bytes.length + 4);
			synchronized (this) {
				// Drops unread bytes, such as a late reply to an earlier request, so they are not
				// taken as the answer to this one.
				clearInputBuffer();
				outputStream.write(out.array());
				outputStream.write(bytes);
			}
		} catch (Exception ex) {
			reconnect();
			throw new NetworkException(ex.getMessage() + ","
					+ this.getErrorMsg(), ex);
		}
	}

	protected void sendPacket(Pack pack) throws Exception {
		try {
			if (!isConnected()) {
				reconnect();
			}
			synchronized (this) {
				clearInputBuffer();
				ByteBuffer data = pack.getBuffer();

				// Frame size is the payload remaining from its position plus 4; for 100 payload
				// bytes, len is 104.
				ByteBuffer out = ByteBuffer.allocate(data.limit()
						- data.position() + 4);
				out.order(ByteOrder.LITTLE_ENDIAN);
				int len = data.limit() - data.position() + 4;
				byte protoType = 0;
				if (pack.getAttachment() != null) {
					// The attachment's string form must parse as a byte; otherwise the
					// NumberFormatException lands in the catch below.
					protoType = Byte.parseByte(pack.getAttachment().toString());
				}
				int nFirstValue = ProtocolValue.combine(len, protoType);
				out.putInt(nFirstValue);
				// put consumes data up to its limit. flip then sets position 0 and limit len, so
				// the write sends exactly one frame.
				out.put(data);
				out.flip();
				outputStream.write(out.array(), out.position(), out.limit());
			}
		} catch (Exception ex) {
			reconnect();
			throw new NetworkException(ex.getMessage() + ","
					+ this.getErrorMsg(), ex);
		}
	}

	protected byte[] receiveBytes() throws Exception {
		try {
			synchronized (this) {
				byte[] lengthBytes = new byte[4];
				readHeader(lengthBytes);
				Unpack lengthUnpack = new Unpack(lengthBytes);
				// Rejects negative or over-cap sizes before allocating the body buffer.
				int packetSize = lengthUnpack.popInt();
				if (packetSize < 0 || packetSize > maxPacketSize) {
					throw new UnpackException("Invalid packet, size = "
							+ packetSize + " (from port : "
							+ socket.getLocalPort() + " to port : "
							+ socket.getPort() + ")");
				}
				byte[] packetBytes = new byte[packetSize - 4];
				int size = 0;
				// read may return fewer bytes than asked, so it loops until the whole body, which
				// is the header value minus 4, is filled.
				while (size < packetSize - 4) {
					size += inputStream.read(packetBytes, size, packetSize - 4
							- size);
				}
				return packetBytes;
			}
		} catch (Exception ex) {
			reconnect();
			throw new NetworkException(ex.getMessage() + ","
					+ this.getErrorMsg(), ex);
		}
	}

	protected Unpack receivePacket() throws Exception {
		try {
			synchronized (this) {
				byte[] lengthBytes = new byte[4];
				readHeader(lengthBytes);
				Unpack lengthUnpack = new Unpack(lengthBytes);

				int firstIntValue = lengthUnpack.popInt();
				// parse yields {type, length}: index 1 sizes the body and index 0 becomes the
				// attachment.
				int[] protoValue = ProtocolValue.parse(firstIntValue);
				int packetSize = protoValue[1];

				int maxlen = 64 * 1024 * 1024;
				if (packetSize < 0 || packetSize > maxlen) {
					throw new UnpackException("Invalid packet, size = "
							+ packetSize + " (from port : "
							+ socket.getLocalPort() + " to port : "
							+ socket.getPort() + ")");
				}
				byte[] packetBytes = new byte[packetSize - 4];
				int size = 0;
				while (size < packetSize - 4) {
					size += inputStream.read(packetBytes, size, packetSize - 4
							- size);
				}
				Unpack packetUnpack = new Unpack(packetBytes);
				// Stored as a byte attachment, the same form that sendPacket reads from an
				// outgoing Pack.
				byte protoType = (byte) protoValue[0];
				packetUnpack.setAttachment(protoType);
				return packetUnpack;
			}
		} catch (Exception ex) {
			reconnect();
			throw new NetworkException(ex.getMessage() + ","
					+ this.getErrorMsg(), ex);
		}
	}

	/**
	 * Fills the 4 header bytes, which may arrive in parts. End of stream throws.
	 */
	private void readHeader(byte[] lengthBytes) throws IOException {
		int ret = 0;
		while (ret < 4) {
			int n = inputStream.read(lengthBytes, ret, 4 - ret);
			if (n == -1) {
				throw new IOException("Connection closed by peer.");
			}
			ret += n;
		}
	}

	/**
	 * available() counts only bytes readable without blocking, so only those are skipped.
	 */
	private void clearInputBuffer() throws IOException {
		int available = inputStream.available();
		if (available > 0) {
			long skip = inputStream.skip(available);
			m_logger.warn("connection has dirty data, socket:" + socket
					+ ",bytes:" + available + ",skip：" + skip);
		}
	}

	public static void main(String[] args) {
		byte[] bytes = new byte[] { (byte) 0xE7, 0x02, 0x00, 0x00 };
		int i = 791818608;
		System.out.println(Integer.toHexString(i));
		System.out.println(bytesToHexString(bytes));
	}

	/**
	 * Each byte is masked to 0..255 to avoid sign extension and padded to two lowercase hex
	 * digits. For example, -1 becomes "ff" and 5 becomes "05". A null or empty array returns null,
	 * not "".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	private String getErrorMsg() {
		return "socket info=" + this.toString();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String toString() {
		if (socket != null) {
			return socket.toString();
		} else {
			return "Socket[unconnected]";
		}
	}

	public boolean isTransient() {
		return isTransient;
	}

}
