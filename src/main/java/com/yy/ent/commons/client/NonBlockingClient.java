/*
 * Asynchronous client whose own thread runs a selector loop. sendPacket and sendBytes queue framed
 * buffers in a ByteBufQueue and set OP_WRITE, and onWrite drains them. Incoming bytes collect in
 * the SocketBuffer, where processReadBuf splits them into frames and passes each to processPacket
 * on the worker thread. reconnect only sets flags; the worker opens the channel, completes a
 * pending connect on OP_CONNECT, then calls the ReconnectListener. dispose ends the loop, after
 * which the worker closes the channel and selector.
 */
package com.yy.ent.commons.client;

import com.yy.ent.commons.base.protocoltool.ProtocolValue;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 非阻塞型socket客户端
 * 
 * @param <S>
 *            发送数据包
 * @param <R>
 *            接受数据包
 */
public abstract class NonBlockingClient<S extends Packet, R extends Packet>
		extends Thread implements Client<S, R> {
	protected static Logger logger = Logger
			.getLogger(NonBlockingClient.class);
	protected String ip;
	protected int port;
	protected SocketChannel clientChannel;
	protected Selector selector;
	protected SocketBuffer sb;
	private ReconnectListener reconnectListener;
	protected int maxPacketSize = 64 * 1024 * 1024;
	/**
	 * -1 means no header has been parsed yet for the frame being assembled.
	 */
	private int curPacketSize = -1;// 当前请求包的大小
	private int protoType = 0; // 数据包的类型标志

	/**
	 * disposing is set once under disposalLock, selectable false ends run, and disposed makes
	 * dispose and sendBytes return early.
	 */
	private volatile boolean disposing; // 销毁
	private volatile boolean disposed; // 是否已经销毁
	private volatile boolean selectable;// 开关
	protected final Object disposalLock = new Object();

	/** 是否已经连接 **/
	private volatile boolean isConnected;

	/** 是否需要连接 **/
	private volatile boolean needToConnect;

	private ByteBufQueue bufQueue;
	private SelectionKey selectionKey;

	public NonBlockingClient(String ip, int port) throws Exception {
		this.init(ip, port);
	}

	public void setReconnectListener(ReconnectListener rl) {
		this.reconnectListener = rl;
	}

	public void init(String ip, int port) throws Exception {
		this.selectable = true;
		this.ip = ip;
		this.port = port;
		selector = Selector.open();
		sb = new SocketBuffer();
		bufQueue = new ByteBufQueue();
	}

	public void startupWorker() throws Exception {
		this.start();
	}

	/**
	 * Thread.start may be called only once, so starting again after the worker has ended throws
	 * IllegalThreadStateException.
	 */
	@Override
	public void reconnect() throws Exception {
		// Only sets flags; the connect itself runs on the worker thread, which is started here if
		// needed. isConnected is set at once, so repeated calls return early until close or a
		// failed connect clears it.
		logger.debug(" reconnect isConnected:" + isConnected);
		if (isConnected) {
			return;
		}
		isConnected = true;
		needToConnect = true;
		if (!this.isAlive()) {
			this.startupWorker();
		}
	}

	/**
	 * 在io线程里连接
	 * 
	 * @throws IOException
	 */
	private void connect() throws IOException {

		if (clientChannel == null || !clientChannel.isOpen()) {
			clientChannel = SocketChannel.open();
		}
		clientChannel.configureBlocking(false);
		// Registers with no interest first, so selectionKey exists before the connect result is
		// known.
		selectionKey = clientChannel.register(selector, 0);

		InetSocketAddress addr = new InetSocketAddress(ip,
				port);
		// A non-blocking connect returns true only if it finished immediately; otherwise
		// OP_CONNECT completes it in doSelect.
		boolean isCon = clientChannel.connect(addr);
		if (!isCon) {
			logger.debug("not connect now, connected by io thread finish");
			selectionKey.interestOps(SelectionKey.OP_CONNECT); // 挂上一个connect事件，连接完成时会触发
		} else {
			// Registering with the same selector again replaces the key's interest set with
			// OP_READ.
			clientChannel.register(selector, SelectionKey.OP_READ);
			// Flushes data queued while disconnected, when addSelectorKey could not set OP_WRITE.
			if (bufQueue.size() > 0) {
				this.addSelectorKey(SelectionKey.OP_WRITE);
			}
		}
	}

	public int getLocalPort() throws Exception {
		if (clientChannel != null) {
			return clientChannel.socket().getLocalPort();
		}
		return -1;
	}

	/**
	 * Reports the channel state, unlike the isConnected field, which reconnect sets before any
	 * connect is attempted.
	 */
	public boolean isConnected() {
		if (clientChannel == null) {
			return false;
		}
		return clientChannel.isConnected();
	}

	public void close() throws IOException {
		logger.debug("close clientChannel isConnected:"
				+ (clientChannel != null && clientChannel.isConnected()));
		if (clientChannel != null ) {
			// Clearing the flag lets the next reconnect proceed, and nulling the channel makes
			// connect open a new one.
			isConnected = false;
			clientChannel.close();
			clientChannel = null;
		}
	}

	public void setTimeout(int millisecond) throws Exception {
		if (clientChannel != null) {
			clientChannel.socket().setSoTimeout(millisecond);
		}
	}

	/**
	 * Buffers must be in fill mode, with position at the end of their data, because onWrite flips
	 * them before writing.
	 */
	protected void sendBytes(ByteBuffer buf) throws IOException {
		if (disposed) {
			return;
		}
		bufQueue.add(buf);
		this.addSelectorKey(SelectionKey.OP_WRITE);

	}

	/**
	 * 往selector里面添加需要写入的key
	 * 
	 * @param addSet
	 */
	private void addSelectorKey(int addSet) {
		// While disconnected the buffer stays queued; connect or the OP_CONNECT branch writes it
		// later.
		if (clientChannel == null || !clientChannel.isConnected()) {
			logger.error("the clientChannel is not connected");
			return;
		}
		SelectionKey key = clientChannel.keyFor(selector);
		if (key == null) {
			logger.error("the SelectionKey is null");
			return;
		}
		selectAdd(key, addSet);
	}

	protected void sendPacket(Pack pack) throws IOException {
		ByteBuffer data = pack.getBuffer();

		int len = data.limit() - data.position() + 4;
		// For a 20-byte payload, len is 24; out is left unflipped for onWrite.
		ByteBuffer out = ByteBuffer.allocate(len);
		out.order(ByteOrder.LITTLE_ENDIAN);
		byte protoType = 0;
		if (pack.getAttachment() != null) {
			protoType = Byte.parseByte(pack.getAttachment().toString());
		}
		int nFirstValue = ProtocolValue.combine(len, protoType);
		out.putInt(nFirstValue);
		out.put(data);
		this.sendBytes(out);
	}

	protected void sendByteBuffer(ByteBuffer data) throws IOException {
		this.sendBytes(data);
	}

	private void selectAdd(SelectionKey key, int addSet) {
		// 把这些事件定义在interestOps里面
		if (key.isValid()) {
			// interestOps on a cancelled key would throw, hence the isValid check.
			int oldOps = key.interestOps();
			oldOps |= addSet;
			key.interestOps(oldOps);
		}
	}

	private void selectRemove(SelectionKey key, int removeSet) {
		int oldOps = key.interestOps();
		oldOps &= ~removeSet;
		key.interestOps(oldOps);
	}

	/**
	 * Performs a read pass on the calling thread. Complete frames go to processPacket, and
	 * readBytes returns only null.
	 */
	protected byte[] receiveBytes() throws IOException {
		if (clientChannel == null) {
			return null;
		}
		SelectionKey key = clientChannel.keyFor(selector);
		return readBytes(key);
	}

	protected ByteBuffer receiveByteBuffer() throws IOException {
		byte[] packetBytes = this.receiveBytes();
		if (packetBytes == null) { // packets go to processPacket, see readBytes
			return null;
		}
		return ByteBuffer.wrap(packetBytes);
	}

	protected Unpack receivePacket() throws IOException {
		byte[] packetBytes = this.receiveBytes();
		if (packetBytes == null) { // packets go to processPacket, see readBytes
			return null;
		}
		return new Unpack(packetBytes);
	}

	/**
	 * Reads until end of stream, which closes the channel, or until a read returns 0 while the
	 * buffer still has room, which calls decCapacity. Between reads, processReadBuf runs until it
	 * returns true, dispatching every whole frame.
	 */
	private byte[] readBytes(SelectionKey key) throws IOException {
		SocketChannel channel = (SocketChannel) key.channel();

		int count;

		while (true) {
			count = channel.read(sb.getReadBuffer());
			if (count == -1) {
				if (channel.isOpen()) {
					onClose(key);
				}
				return null;
			} else if (count == 0 && sb.getReadBuffer().hasRemaining()) {
				sb.decCapacity();
				return null;
			}
			// 处理缓存中所有的
			while (!processReadBuf()) {
			}

		}
	}

	/**
	 * selectNow is used while a connect is requested so the connect starts without waiting out a
	 * select timeout. A failed connect clears isConnected so a later reconnect retries. After the
	 * loop ends, cleanup under disposalLock closes channel and selector and ignores errors.
	 */
	public void run() {
		while (selectable) {
			if (needToConnect) {
				try {
					selector.selectNow();
				} catch (IOException e) {
					logger.error("selectNow", e);
				}
			} else {
				this.doSelect();
			}

			if (needToConnect) {
				needToConnect = false;
				try {
					connect();
				} catch (Exception e) {
					isConnected = false;
					logger.error("connect", e);
				}
			}
		}

		// 资源回收
		if (isDisposing()) {
			try {
				synchronized (disposalLock) {
					if (isDisposing()) {
						close();
						
						if (selector != null) {
							selector.close();
							selector = null;
						}
						sb = null;
					}
				}
			} catch (Exception e) {
			}
		}
		logger.debug("isDisposing.......over");
	}

	private void doSelect() {
		SelectionKey key;
		int readyOps;
		try {
			// Waits up to a second; wakeup from dispose returns it early.
			int selectCount = selector.select(1000);
			if (selectCount == 0)
				return;

			Iterator<SelectionKey> it = selector.selectedKeys().iterator();

			while (it.hasNext()) {
				key = it.next();
				// The selector does not clear its selected set, so each key is removed by hand.
				it.remove();

				// key可能已失效，这里要对这个key做有效性检查
				if (!key.isValid()) {
					onClose(key);
					return;
				}
				readyOps = key.readyOps();
				try {
					// 读取数据
					if ((readyOps & SelectionKey.OP_READ) != 0) {
						onRead(key);
						// A read that hit end of stream has closed the channel, so the remaining
						// keys are skipped.
						if (!this.isConnected()) {
							return; // 连接已断开
						}

					}

					if ((readyOps & SelectionKey.OP_WRITE) != 0) {
						logger.debug("isWritable");
						onWrite(key); // 发送数据
					}

					if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
						logger.debug("isConnectable");
						isConnected = true;
						int ops = key.interestOps();
						ops &= ~SelectionKey.OP_CONNECT;
						key.interestOps(ops); // remove connect
						if (clientChannel.isConnectionPending()) // isConnectionPending判断该Channel是否正在进行连接到底层的过程
						{
							// A failed finishConnect throws IOException, handled below by onClose.
							clientChannel.finishConnect();
							logger.debug("has finishConnect........");
						}
						if (!this.selectionKey.isValid()) {
							return;
						}
						// selectionKey 对 OP_READ 进行注册
						int interestOps = selectionKey.interestOps();
						if ((interestOps & SelectionKey.OP_READ) == 0) {
							selectionKey.interestOps(interestOps
									| SelectionKey.OP_READ);
						}
						if (this.reconnectListener != null) {
							this.reconnectListener.onReconnect();
						}
						// Sends anything queued before the connect completed.
						if (bufQueue.size() > 0) {
							this.onWrite(key);
						}

					}

				} catch (IOException ex) {
					logger.error(
							"process SelectionKey error, ip:" + this.getIp()
									+ ",port:" + this.getPort(), ex);
					onClose(key);
				} catch (Exception ex) {
					logger.error(
							"process SelectionKey error, ip:" + this.getIp()
									+ ",port:" + this.getPort(), ex);
				}

			}
		} catch (Exception ex) {
			logger.error("NioServerSocket exit.", ex);
		}

	}

	/**
	 * dispose0 runs at most once under disposalLock. The loop stops at its next check of
	 * selectable, which can be up to one select timeout later.
	 */
	public final void dispose() {
		if (disposed) {
			return;
		}

		synchronized (disposalLock) {
			if (!disposing) {
				disposing = true;

				try {
					dispose0();
				} catch (Exception e) {
					// Do nothing
				}
			}
		}

		selectable = false;
		disposed = true;
	}

	public final boolean isDisposing() {
		return disposing;
	}

	protected final void dispose0() throws Exception {
		this.wakeup();
	}

	protected void wakeup() {
		if (this.selector != null) {
			selector.wakeup();
		}

	}

	/**
	 * 发送数据
	 * 
	 * @param key
	 * @throws IOException
	 */
	private void onWrite(SelectionKey key) throws IOException {
		// Each pass flips the buffer to send it, and compact returns any unsent tail to fill mode
		// for the next flip. For example, with 24 bytes where 10 are sent, 14 remain at the front.
		// When a buffer empties, OP_WRITE is cleared and the next queued buffer is taken; the loop
		// ends only when none is left.
		ByteBuffer buf = bufQueue.getCurBuf();
		if (buf == null) {
			return;
		}
		SocketChannel channel = (SocketChannel) key.channel();
		while (true) {
			buf.flip();
			channel.write(buf);
			if (buf.hasRemaining()) {
				buf.compact();
			} else {
				selectRemove(key, SelectionKey.OP_WRITE); // 当前数据已写完，取消写事件
				bufQueue.removeCur();
				buf = bufQueue.getCurBuf();
				if (buf == null) {
					break;
				}
			}
		}
	}

	public void onRead(SelectionKey key) throws Exception {
		readBytes(key);
	}

	/**
	 * close() afterwards clears isConnected and the channel field so reconnect can start over.
	 */
	private void onClose(SelectionKey key) throws IOException {
		logger.warn("client onClose....");
		key.cancel();
		key.channel().close();
		this.close();
	}

	/**
	 * Returns true to stop (more bytes needed, or an error) and false when unread bytes remain for
	 * another frame. The buffer is flipped on entry and compacted in finally so the next
	 * channel.read appends. Example: header 104 with 60 body bytes buffered returns true and keeps
	 * curPacketSize, so the next call skips straight to the body check.
	 */
	private boolean processReadBuf() throws IOException {
		try {
			sb.getReadBuffer().flip();
			if (curPacketSize == -1) {
				if (sb.getReadBuffer().remaining() < 4) {
					logger.debug("processReadBuf length not enough, need 4 buffer:"
							+ sb.getReadBuffer());
					return true;
				} else {
					int firstIntValue = sb.getReadBuffer().getInt();
					int[] protoValue = ProtocolValue.parse(firstIntValue);

					protoType = protoValue[0];
					curPacketSize = protoValue[1];
					// Below 4 would mean a negative body length; above the cap the frame is
					// refused.
					if (curPacketSize < 4 || curPacketSize > maxPacketSize) {
						throw new IOException("Invalid packet, size = "
								+ curPacketSize);
					}
					sb.incCapacity(curPacketSize - 4);
				}

			}

			if (sb.getReadBuffer().remaining() < curPacketSize - 4) {
				logger.debug("processReadBuf packet size not enough, need "
						+ curPacketSize + " now:"
						+ sb.getReadBuffer().remaining() + ",buffer:"
						+ sb.getReadBuffer());
				sb.incCapacity(curPacketSize - 4);
				return true;
			}
			byte[] bytes = new byte[curPacketSize - 4];
			sb.getReadBuffer().get(bytes, 0, curPacketSize - 4);
			boolean hasRemaining = sb.getReadBuffer().hasRemaining();
			int packetType = protoType;
			// Frame state is reset before the callback, so the next frame starts clean.
			curPacketSize = -1;
			protoType = 0;
			this.processPacket(packetType, bytes);

			if (!hasRemaining) {
				return true;
			} else {
				logger.debug("processReadBuf buffer:" + sb.getReadBuffer());
				return false;
			}

		} catch (Exception e) {
			// Any failure, including one thrown by processPacket, drops the partial frame and
			// closes the channel.
			logger.error("processReadBuf_error", e);
			curPacketSize = -1;
			protoType = 0;
			this.close();
			return true;
		} finally {
			sb.getReadBuffer().compact();
		}
	}

	/**
	 * Called on the worker thread with the frame's type and body, excluding the 4-byte header.
	 */
	protected abstract void processPacket(int curPacketType, byte[] data);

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

}
