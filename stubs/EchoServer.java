/*
 * A stand-in for the server that programs using this library talk to, which can't be had here. It
 * listens on 127.0.0.1 on the port given as its argument and writes back every byte it receives,
 * one thread a connection, until stopped. Run it with: java stubs/EchoServer.java PORT
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
				InetAddress.getByName("127.0.0.1"));
		while (true) {
			final Socket socket = server.accept();
			new Thread(() -> echo(socket)).start();
		}
	}

	private static void echo(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				s.getOutputStream().write(buf, 0, n);
			}
		} catch (IOException e) {
			// the client has gone
		}
	}
}
