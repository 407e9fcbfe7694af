package com.yy.ent.commons.client;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

/**
 * 阻塞调用客户端
 */
public abstract class AbstractBlockingClient<S extends Packet, R extends Packet> extends
		BlockingClient<S, R> {
	public AbstractBlockingClient(String ip, int port) {
		super(ip, port);
	}

	public AbstractBlockingClient(String ip, int port, boolean isTransient) {
		super(ip, port, isTransient);
	}

	@Override
	public void send(S req) throws Exception {
		Pack pack = new Pack();
		req.marshal(pack);
		sendPacket(pack);
	}

	@Override
	public R receive() throws Exception {
		Unpack up = receivePacket();
		return createClientResponse(up);
	}

	protected abstract R createClientResponse(Unpack up);

	/**
	 * Sends, then blocks for exactly one reply. With isTransient set, the connection is closed
	 * afterwards even when send or receive throws.
	 */
	public R sendAndWait(S req) throws Exception {
		try {
			send(req);
			return receive();
		} finally {
			if (isTransient) {
				close();
			}
		}
	}

	/**
	 * setTimeout ignores values of zero or less, so a non-positive timeout keeps the current one.
	 * The previous timeout, zero included, is put back directly in finally.
	 */
	public R sendAndWait(S req, int timeout) throws Exception {
		int tempTimeout = soTimeout;
		try {
			setTimeout(timeout);
			return sendAndWait(req);
		} finally {
			soTimeout = tempTimeout;
			if (isConnected()) {
				socket.setSoTimeout(tempTimeout);
			}
		}
	}

}
