/*
 * Sends each command-line word as a WordPacket: an int and a length-prefixed string, with the type
 * as the Pack attachment. unmarshal pops them back in the same order. WordClient builds each reply
 * from an Unpack through createClientResponse, while WordListeningClient gets the type and body in
 * processPacket and passes the packet on to its ReceiveListener. main closes the blocking client
 * before it starts the non-blocking one, then waits on a latch for the listener's replies.
 */
import com.yy.ent.commons.client.AbstractBlockingClient;
import com.yy.ent.commons.client.NonBlockingClient;
import com.yy.ent.commons.client.ReceiveListener;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.base.Unpack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each word through the blocking client, then through the non-blocking one, and prints the
 * replies with their protocol types. examples/run-echo.sh runs it against stubs/EchoServer.java.
 */
public class EchoExample {

	/** A word and its index, sent with a protocol type. */
	static class WordPacket implements Packet {
		final int index;
		final String word;
		final int type;

		WordPacket(int index, String word, int type) {
			this.index = index;
			this.word = word;
			this.type = type;
		}

		public void marshal(Pack pack) {
			pack.pushInt(index);
			pack.pushString(word);
			pack.setAttachment(type);
		}

		/**
		 * Pops in the order marshal pushed, index then word; the type is passed in separately
		 * because it travels in the frame header, not the body.
		 */
		static WordPacket unmarshal(Unpack up, int type) {
			return new WordPacket(up.popInt(), up.popString(), type);
		}

		public String toString() {
			return "type " + type + ": " + index + " " + word;
		}
	}

	static class WordClient extends AbstractBlockingClient<WordPacket, WordPacket> {
		WordClient(String ip, int port) {
			super(ip, port);
		}

		protected WordPacket createClientResponse(Unpack up) {
			return WordPacket.unmarshal(up, (Byte) up.getAttachment());
		}
	}

	static class WordListeningClient extends NonBlockingClient<WordPacket, WordPacket> {
		private final ReceiveListener<WordPacket> listener;

		WordListeningClient(String ip, int port, ReceiveListener<WordPacket> listener)
				throws Exception {
			super(ip, port);
			this.listener = listener;
		}

		public void send(WordPacket packet) throws Exception {
			Pack pack = new Pack();
			packet.marshal(pack);
			sendPacket(pack);
		}

		/**
		 * Replies never wait to be pulled here; processPacket passes each one to the listener as
		 * soon as it is decoded.
		 */
		public WordPacket receive() {
			throw new UnsupportedOperationException("replies go to the ReceiveListener");
		}

		protected void processPacket(int curPacketType, byte[] data) {
			listener.onReceive(WordPacket.unmarshal(new Unpack(data), curPacketType));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: EchoExample HOST PORT WORD...");
			return;
		}
		String host = args[0];
		int port = Integer.parseInt(args[1]);

		WordClient blocking = new WordClient(host, port);
		// Words start at args[2], so i - 2 numbers them from 0, and each call waits with a timeout
		// of 5000.
		for (int i = 2; i < args.length; i++) {
			System.out.println("blocking reply, "
					+ blocking.sendAndWait(new WordPacket(i - 2, args[i], 1), 5000));
		}
		blocking.close();

		// One count per word; each listener call takes one off, so await returns true only once
		// every reply has come.
		final CountDownLatch replies = new CountDownLatch(args.length - 2);
		WordListeningClient nonBlocking = new WordListeningClient(host, port, packet -> {
			System.out.println("non-blocking reply, " + packet);
			replies.countDown();
		});
		// reconnect starts the connection; NonBlockingClientTest shows that frames sent before it
		// completes are still written.
		nonBlocking.reconnect();
		for (int i = 2; i < args.length; i++) {
			nonBlocking.send(new WordPacket(i - 2, args[i], 2));
		}
		if (!replies.await(10, TimeUnit.SECONDS)) {
			System.out.println("non-blocking replies missing: " + replies.getCount());
		}
		nonBlocking.dispose();
	}
}
