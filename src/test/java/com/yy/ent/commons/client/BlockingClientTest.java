package com.yy.ent.commons.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;
import com.yy.ent.commons.protopack.exception.UnpackException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BlockingClientTest {

	/** A packet of an int and a string, sent with a protocol type. */
	static class TestPacket implements Packet {
		final int id;
		final String text;
		/**
		 * A byte, so the attachment set in marshal autoboxes to Byte, matching the cast in
		 * createClientResponse.
		 */
		final byte type;

		TestPacket(int id, String text, byte type) {
			this.id = id;
			this.text = text;
			this.type = type;
		}

		public void marshal(Pack pack) {
			pack.pushInt(id);
			pack.pushString(text);
			pack.setAttachment(type);
		}

		static TestPacket unmarshal(Unpack up, int type) {
			return new TestPacket(up.popInt(), up.popString(), (byte) type);
		}
	}

	static class TestClient extends AbstractBlockingClient<TestPacket, TestPacket> {
		TestClient(int port, boolean isTransient) {
			super("127.0.0.1", port, isTransient);
		}

		protected TestPacket createClientResponse(Unpack up) {
			return TestPacket.unmarshal(up, (Byte) up.getAttachment());
		}
	}

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	/** A peer on 127.0.0.1 and a free port; each connection gets a thread running the handler. */
	static int startPeer(final Handler handler) throws IOException {
		// Port 0 lets the system choose a free port, which getLocalPort returns to the caller.
		final ServerSocket server = new ServerSocket(0, 50,
				InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> {
						try {
							handler.handle(socket);
						} catch (Exception e) {
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	static void echo(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buf = new byte[8192];
		int n;
		// Copies until the client closes its end, so every request comes back byte for byte.
		while ((n = in.read(buf)) != -1) {
			socket.getOutputStream().write(buf, 0, n);
		}
	}

	@Test
	public void sendAndWaitGetsTheTypedReplyAndConnectsAgainInTransientMode()
			throws Exception {
		final AtomicInteger connections = new AtomicInteger();
		TestClient client = new TestClient(startPeer(socket -> {
			connections.incrementAndGet();
			echo(socket);
		}), true);
		for (int i = 1; i <= 2; i++) {
			TestPacket reply = client.sendAndWait(new TestPacket(i, "你好 " + i,
					(byte) 5));
			assertEquals(i, reply.id);
			assertEquals("你好 " + i, reply.text);
			assertEquals(5, reply.type);
			// In transient mode the connection is dropped after each reply, so the peer counts one
			// connection per call, 2 in all.
			assertFalse(client.isConnected());
		}
		assertEquals(2, connections.get());
	}

	@Test
	public void sendAndWaitWithATimeoutGivesNetworkExceptionWhenThePeerIsSilent()
			throws Exception {
		TestClient client = new TestClient(startPeer(socket -> {
			// Reads but never replies, so only the client's timeout can end sendAndWait.
			while (socket.getInputStream().read() != -1) {
			}
		}), false);
		long start = System.currentTimeMillis();
		try {
			client.sendAndWait(new TestPacket(1, "hello", (byte) 0), 300);
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof SocketTimeoutException);
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The per-call timeout is not left on the socket: SO_TIMEOUT is back to 0, meaning none.
		assertEquals(0, client.socket.getSoTimeout());
	}

	@Test
	public void plainFramesRoundTrip() throws Exception {
		TestClient client = new TestClient(startPeer(BlockingClientTest::echo), false);
		byte[] body = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		client.sendBytes(body);
		// sendBytes and receiveBytes carry raw bodies, so the echoed frame gives back exactly the
		// ten bytes.
		assertArrayEquals(body, client.receiveBytes());
	}

	@Test
	public void aHeaderSplitAcrossReadsIsJoined() throws Exception {
		TestClient client = new TestClient(startPeer(socket -> {
			byte[] buf = new byte[8192];
			int n;
			while ((n = socket.getInputStream().read(buf)) != -1) {
				// Each read is echoed in two writes 100 ms apart, so the client first sees only 2
				// of the 4 header bytes and must keep reading until the header is whole.
				socket.getOutputStream().write(buf, 0, 2);
				Thread.sleep(100);
				socket.getOutputStream().write(buf, 2, n - 2);
			}
		}), false);
		byte[] body = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		client.sendBytes(body);
		assertArrayEquals(body, client.receiveBytes());
		TestPacket reply = client.sendAndWait(new TestPacket(3, "hello", (byte) 5));
		assertEquals(3, reply.id);
		assertEquals("hello", reply.text);
		assertEquals(5, reply.type);
	}

	@Test
	public void aBadFrameSizeGivesNetworkExceptionAndAReconnect() throws Exception {
		// Every request is answered with the header 0xFFFFFFFF: -1 as a plain size, and type 15
		// with a size above 64 MiB through ProtocolValue.
		TestClient client = new TestClient(startPeer(socket -> {
			while (socket.getInputStream().read(new byte[8192]) != -1) {
				socket.getOutputStream().write(new byte[] { -1, -1, -1, -1 });
			}
		}), false);
		client.sendBytes(new byte[10]);
		int firstPort = client.getLocalPort();
		try {
			client.receiveBytes();
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof UnpackException);
		}
		// A failed read leaves the client connected again on a new socket, hence a different local
		// port.
		assertTrue(client.isConnected());
		assertNotEquals(firstPort, client.getLocalPort());
		try {
			// The new connection gets the same bad header, so the typed call fails the same way.
			client.sendAndWait(new TestPacket(1, "hello", (byte) 0));
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof UnpackException);
		}
	}

	@Test
	public void connectionHandling() throws Exception {
		final BlockingQueue<Integer> peerPorts = new LinkedBlockingQueue<Integer>();
		TestClient client = new TestClient(startPeer(socket -> {
			// The peer sees the client's local port as its remote port, so connections can be
			// matched.
			peerPorts.add(socket.getPort());
			// One read, then close: the first request is taken and never answered.
			socket.getInputStream().read(new byte[8192]);
			socket.close();
		}), false);
		assertFalse(client.isConnected());
		client.setTimeout(2000);
		client.reconnect();
		assertTrue(client.isConnected());
		assertEquals("127.0.0.1", client.getLocalIp());
		// A timeout set before connecting is applied to the socket, and it still holds after the
		// reconnect below.
		assertEquals(2000, client.socket.getSoTimeout());
		int firstPort = client.getLocalPort();
		// take blocks until the peer thread has recorded the connection.
		assertEquals(firstPort, (int) peerPorts.take());
		try {
			client.sendAndWait(new TestPacket(1, "hello", (byte) 0));
			fail();
		} catch (NetworkException e) {
			assertEquals("Connection closed by peer.", e.getCause().getMessage());
		}
		assertTrue(client.isConnected());
		assertNotEquals(firstPort, client.getLocalPort());
		assertEquals(2000, client.socket.getSoTimeout());
		client.close();
		assertFalse(client.isConnected());
	}

	@Test
	public void bytesToHexStringAndTheDemos() {
		// Two lowercase hex digits per byte; an empty array gives null, not an empty string.
		assertEquals("0aff", BlockingClient.bytesToHexString(new byte[] { 0x0A,
				(byte) 0xFF }));
		assertNull(BlockingClient.bytesToHexString(new byte[0]));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Demo output is captured by swapping System.out; the finally restores it even if a demo
		// throws.
		System.setOut(new PrintStream(out, true));
		try {
			BlockingClient.main(new String[0]);
			SocketBuffer.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed.startsWith("2f323170"));
		assertTrue(printed.contains("e7020000"));
		assertTrue(printed.endsWith("java.nio.HeapByteBuffer[pos=14 lim=262144 cap=262144]"
				+ System.lineSeparator()));
	}
}
