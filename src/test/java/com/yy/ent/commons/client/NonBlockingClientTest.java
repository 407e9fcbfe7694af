/*
 * Runs NonBlockingClient, which has its own thread, against startPeer peers. processPacket queues
 * each decoded reply so the test thread can wait for it through receive. The @After disposes the
 * client and joins its thread, so every test must assign client. The first test disposes on its
 * own as well, so a second dispose must do no harm.
 */
package com.yy.ent.commons.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.ent.commons.client.BlockingClientTest.TestPacket;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NonBlockingClientTest {

	static class TestNonBlockingClient extends
			NonBlockingClient<TestPacket, TestPacket> {
		final BlockingQueue<TestPacket> received = new LinkedBlockingQueue<TestPacket>();

		TestNonBlockingClient(int port) throws Exception {
			super("127.0.0.1", port);
		}

		public void send(TestPacket packet) throws Exception {
			Pack pack = new Pack();
			packet.marshal(pack);
			sendPacket(pack);
		}

		public TestPacket receive() throws Exception {
			// Waits at most 10 seconds and gives null if nothing came.
			return received.poll(10, TimeUnit.SECONDS);
		}

		protected void processPacket(int curPacketType, byte[] data) {
			received.add(TestPacket.unmarshal(new Unpack(data), curPacketType));
		}
	}

	private TestNonBlockingClient client;

	@After
	public void dispose() throws Exception {
		client.dispose();
		client.join(5000);
	}

	@Test
	public void framesQueuedBeforeTheConnectAreWrittenAndTheRepliesReachProcessPacket()
			throws Exception {
		client = new TestNonBlockingClient(
				BlockingClientTest.startPeer(BlockingClientTest::echo));
		final CountDownLatch reconnected = new CountDownLatch(1);
		client.setReconnectListener(() -> reconnected.countDown());
		// Sent before reconnect: the frame waits and is written once the connection is made.
		client.send(new TestPacket(7, "hello", (byte) 3));
		client.reconnect();
		assertTrue(reconnected.await(10, TimeUnit.SECONDS));
		TestPacket reply = client.receive();
		assertEquals(7, reply.id);
		assertEquals("hello", reply.text);
		assertEquals(3, reply.type);
		// The pull-style receives give null here, since replies go through processPacket instead.
		assertNull(client.receivePacket());
		assertNull(client.receiveByteBuffer());

		client.dispose();
		client.join(5000);
		assertFalse(client.isAlive());
		// dispose ends the thread and drops both the channel and the selector.
		assertNull(client.clientChannel);
		assertNull(client.selector);
	}

	@Test
	public void framesInOneWriteAndAFrameLargerThanTheReadBufferAllArrive()
			throws Exception {
		StringBuilder large = new StringBuilder();
		while (large.length() < 300000) {
			large.append("0123456789");
		}
		final String[] texts = { "one", "two", large.toString() };
		// A frame holds its 4-byte header, the int and the string's length and bytes.
		final int total = 12 * 3 + 3 + 3 + large.length();
		client = new TestNonBlockingClient(BlockingClientTest.startPeer(socket -> {
			byte[] all = new byte[total];
			// Gathers all three frames before answering, so they come back in one write, and the
			// 300000-byte frame is also larger than the 262144-byte read buffer.
			new DataInputStream(socket.getInputStream()).readFully(all);
			socket.getOutputStream().write(all);
			BlockingClientTest.echo(socket);
		}));
		client.reconnect();
		for (int i = 0; i < texts.length; i++) {
			client.send(new TestPacket(i, texts[i], (byte) (i + 1)));
		}
		for (int i = 0; i < texts.length; i++) {
			TestPacket reply = client.receive();
			assertEquals(i, reply.id);
			assertEquals(texts[i], reply.text);
			assertEquals(i + 1, reply.type);
		}
	}

	@Test
	public void aFailedConnectLetsTheNextReconnectTry() throws Exception {
		client = new TestNonBlockingClient(
				BlockingClientTest.startPeer(BlockingClientTest::echo));
		// .invalid is a reserved name that never resolves, so this connect must fail.
		client.setIp("no-such-host.invalid");
		final CountDownLatch reconnected = new CountDownLatch(1);
		client.setReconnectListener(() -> reconnected.countDown());
		client.reconnect();
		Thread.sleep(200);
		client.setIp("127.0.0.1");
		// Retries every 100 ms, for about 10 seconds at most, until a reconnect succeeds.
		for (int i = 0; i < 100 && reconnected.getCount() > 0; i++) {
			client.reconnect();
			reconnected.await(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(reconnected.await(0, TimeUnit.SECONDS));
	}

	@Test
	public void aFrameWithABadSizeClosesTheConnection() throws Exception {
		final CountDownLatch closedByClient = new CountDownLatch(1);
		client = new TestNonBlockingClient(BlockingClientTest.startPeer(socket -> {
			// Little-endian 2: type 0 and a size smaller than the 4-byte header itself.
			socket.getOutputStream().write(new byte[] { 2, 0, 0, 0 });
			if (socket.getInputStream().read() == -1) {
				closedByClient.countDown();
			}
		}));
		client.reconnect();
		assertTrue(closedByClient.await(10, TimeUnit.SECONDS));
		// Unlike the blocking client, a bad frame here closes the connection without opening a new
		// one, and the peer sees that as end of stream.
		assertFalse(client.isConnected());
	}
}
