/*
 * Stand-in for the game's dispatch and gateway servers, on 127.0.0.1, in the client's wire format.
 * Dispatch (packet 11) grants the accounts it was given and names the gateway; the gateway logs
 * them in (packet 1), answers heartbeats and echoes every other packet, keeping it for tests.
 * Usage: GameServer dispatchPort gatewayPort account:password...
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public final class GameServer implements Closeable {
	private static final short MAGIC = 0x71ab;
	private static final Charset GB2312 = Charset.forName("GB2312");

	/** A packet the gateway received and echoed, its body unscrambled. */
	public static final class Packet {
		public final int id;
		public final int session;
		public final short code;
		public final byte[] body;

		Packet(int id, int session, short code, byte[] body) {
			this.id = id;
			this.session = session;
			this.code = code;
			this.body = body;
		}
	}

	public final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();
	/** One permit per heartbeat received. */
	public final Semaphore heartbeats = new Semaphore(0);
	/** The gateway port that the dispatch reply names: this server's own unless a test sets another. */
	public volatile int gatewayPort;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Integer> userIds = new HashMap<>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final List<Thread> acceptors = new ArrayList<>();
	private final ServerSocket dispatch;
	private final ServerSocket gateway;
	private volatile Socket player;

	public GameServer(int dispatchPort, int gatewayPort, String... accounts) throws IOException {
		for (String account : accounts) {
			String[] pair = account.split(":", 2);
			passwords.put(pair[0], pair[1]);
			userIds.put(pair[0], 1000 + userIds.size());
		}
		dispatch = new ServerSocket(dispatchPort, 50, InetAddress.getLoopbackAddress());
		try {
			gateway = new ServerSocket(gatewayPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			dispatch.close();
			throw e;
		}
		this.gatewayPort = gatewayPort;
		accept(dispatch);
		accept(gateway);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
		System.out.println("GameServer: dispatch on 127.0.0.1:" + args[0] + ", gateway on 127.0.0.1:" + args[1]);
	}

	private void accept(ServerSocket server) {
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					connections.add(socket);
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		acceptors.add(acceptor);
		acceptor.start();
	}

	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] packet = new byte[10];
				in.readFully(packet);
				ByteBuffer head = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				if (head.getShort() != MAGIC) {
					return;
				}
				packet = Arrays.copyOf(packet, head.getInt());
				int id = head.getInt();
				in.readFully(packet, 10, packet.length - 10);
				if (id == 2) {
					send(socket, packet);
					heartbeats.release();
					continue;
				}
				ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				int session = buffer.getInt(10);
				short code = buffer.getShort(16);
				byte[] body = scramble(id, Arrays.copyOfRange(packet, 18, packet.length));
				ByteBuffer request = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
				if (id == 11) {
					dispatch(socket, request);
				} else if (id == 1) {
					login(socket, request);
				} else {
					received.add(new Packet(id, session, code, body));
					send(socket, frame(id, session, code, body));
				}
			}
		} catch (Exception e) {
			// the connection ended
		} finally {
			connections.remove(socket);
		}
	}

	/** Reply 11: 1, text, 0, gateway host, gateway port, user id; or a refusal code and text. */
	private void dispatch(Socket socket, ByteBuffer request) throws IOException {
		request.getShort();
		String account = string(request);
		ByteBuffer reply = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		if (string(request).equals(passwords.get(account))) {
			reply.put((byte) 1);
			putString(reply, "ok");
			reply.putInt(0);
			putString(reply, "127.0.0.1");
			reply.putInt(gatewayPort).putInt(userIds.get(account));
		} else {
			reply.put((byte) 5);
			putString(reply, "wrong account or password");
		}
		send(socket, frame(11, 0, (short) 0, Arrays.copyOf(reply.array(), reply.position())));
	}

	/** Reply 1: 1 when account, password and the user id that dispatch gave match, else 5. */
	private void login(Socket socket, ByteBuffer request) throws IOException {
		request.position(7);
		String account = string(request);
		boolean in = string(request).equals(passwords.get(account)) && userIds.get(account) == request.getInt();
		if (in) {
			player = socket;
		}
		send(socket, frame(1, 0, (short) 0, new byte[] {(byte) (in ? 1 : 5)}));
	}

	/** Sends a packet to the client that logged in last. */
	public void push(int id, int session, byte[] body) throws IOException {
		send(player, frame(id, session, (short) 0, body));
	}

	/** Closes the connection of the client that logged in last. */
	public void dropGateway() throws IOException {
		player.close();
	}

	public int dispatchPort() {
		return dispatch.getLocalPort();
	}

	public int connections() {
		return connections.size();
	}

	@Override
	public void close() throws IOException {
		dispatch.close();
		gateway.close();
		try {
			// a listener stays open until its accepting thread has left accept
			for (Thread acceptor : acceptors) {
				acceptor.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private static void send(Socket socket, byte[] packet) throws IOException {
		synchronized (socket) {
			socket.getOutputStream().write(packet);
		}
	}

	private static byte[] frame(int id, int session, short code, byte[] body) {
		ByteBuffer packet = ByteBuffer.allocate(18 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		packet.putShort(MAGIC).putInt(18 + body.length).putInt(id).putInt(session);
		packet.put((byte) 0).put((byte) 0).putShort(code).put(scramble(id, body.clone()));
		return packet.array();
	}

	/** XOR with the low byte of the packet id inverted: scrambles and unscrambles alike. */
	private static byte[] scramble(int id, byte[] body) {
		for (int i = 0; i < body.length; i++) {
			body[i] ^= (byte) (id ^ 0xFF);
		}
		return body;
	}

	private static String string(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new String(bytes, GB2312);
	}

	private static void putString(ByteBuffer buffer, String value) {
		byte[] bytes = value.getBytes(GB2312);
		buffer.putInt(bytes.length).put(bytes);
	}
}
