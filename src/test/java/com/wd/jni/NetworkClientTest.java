/*
 * Drives JniMgr's static calls as the native game would and checks the callbacks that the native
 * library routes to GameHost, which records each one as text. Each test starts from an empty event
 * list and a fresh server with one account, and ends by closing JniMgr and then the server. Tests
 * wait for callbacks by text through await. Where timing must be forced, the gateway connector is
 * reached by reflection so its lastResponseTime can be read or reset.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wd.SystemWatcher;
import com.wd.nio.BufferPool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameHost;
import standin.GameServer;

/** What the network client does, from JniMgr as the native game drives it, against the game server stand-in. */
public class NetworkClientTest {
	private GameServer server;

	@BeforeClass
	public static void load() {
		// Runs once for the whole class; every test below needs the JniMgr natives bound.
		JniMgr.loadLibrary(true, "JniMgr");
	}

	@Before
	public void start() throws IOException {
		// Drops events left by the previous test, so await sees only this test's callbacks.
		GameHost.clear();
		// Only the password secret is accepted; tests that pass another password expect a refusal.
		server = startServer("alice:secret");
	}

	@After
	public void stop() throws IOException {
		// JniMgr is static, so it must be closed here or its connections would carry over into the
		// next test.
		JniMgr.Close();
		server.close();
	}

	/** A server on a free port pair below 32768, as ports pass through short. */
	private static GameServer startServer(String... accounts) throws IOException {
		// Retries random ports until both bind. The highest pick, 31999, gives a gateway port of
		// 32000, still below the short maximum of 32767.
		while (true) {
			int port = ThreadLocalRandom.current().nextInt(20000, 32000);
			try {
				return new GameServer(port, port + 1, accounts);
			} catch (BindException e) {
				// taken: try another
			}
		}
	}

	private static void connect(GameServer to, String password) {
		// Every test logs in as the same account; only the password varies, and that decides the
		// outcome.
		JniMgr.Connect(3, "alice", password, "127.0.0.1", to.dispatchPort(), true);
	}

	private static void await(String... events) throws InterruptedException {
		// Each event is looked for in turn, up to 10 s each. GameHost.await removes the first
		// recorded match from anywhere in its list, so this checks that all the events came, not
		// the order they came in.
		for (String event : events) {
			// GameHost matches by prefix but this assertion needs the whole text, so "OnCommand 0
			// 1 " also proves the body was empty; a timeout gives null and fails here.
			assertEquals(event, GameHost.await(10000, event));
		}
	}

	private void logIn() throws InterruptedException {
		connect(server, "secret");
		// the login reply reaches OnCommand too, after OnReady
		await("OnConnect", "OnReady", "OnCommand 0 1 ");
	}

	@Test
	public void startRunsTheGameThroughItsNativeLibrary() throws Exception {
		// Runs JniMgr as the main class of a second JVM, with the native library from
		// target/native and the game.* properties that GameHost.init reads, so login, command and
		// close happen with no test code driving them.
		Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=target/native", "-Dgame.port=" + server.dispatchPort(),
				"-Dgame.account=alice", "-Dgame.password=secret", "-Dgame.command=hello",
				"-cp", "target/classes", "com.wd.jni.JniMgr").redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, so waitFor then returns at
		// once; merged stderr puts any stack trace into the failure message.
		String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, game.waitFor());
		assertTrue(output, output.contains("GameHost: OnReady"));
		// GameHost.COMMAND is 100, and the reply on session 1 carries the command text back.
		assertTrue(output, output.contains("GameHost: OnCommand 1 100 hello"));
	}

	@Test
	public void logInGoesThroughDispatchToTheGateway() throws InterruptedException {
		connect(server, "secret");
		// Right after Connect nothing is logged in yet, so SendData returns false; after the login
		// reply the same call returns true.
		assertFalse(JniMgr.SendData(100, 1, 0, new byte[1]));
		await("OnConnect", "OnReady", "OnCommand 0 1 ");
		assertTrue(JniMgr.SendData(100, 1, 0, new byte[1]));
	}

	@Test
	public void dispatchAndGatewayRefusalsReachOnAccessDenied() throws Exception {
		// The first refusal comes from the dispatch login and is reported with code 5.
		connect(server, "wrong");
		await("OnAccessDenied 5");

		try (GameServer other = startServer("alice:other")) {
			// Dispatch now sends the client to a gateway whose account has another password.
			// Dispatch accepts the login (OnConnect), and the gateway refuses it with the same
			// code 5.
			server.gatewayPort = other.gatewayPort;
			connect(server, "secret");
			await("OnConnect", "OnAccessDenied 5");
			// A refused gateway login leaves nothing to send on.
			assertFalse(JniMgr.SendData(100, 1, 0, new byte[1]));
		}
	}

	@Test
	public void sendDataReachesTheGatewayUnscrambled() throws InterruptedException {
		logIn();
		// SendData carries an explicit code, while SendData1 has none and the gateway sees 0. Both
		// bodies must reach the gateway as the plain bytes passed in.
		assertTrue(JniMgr.SendData(300, 7, 9, "abc".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(JniMgr.SendData1(301, 8, "xyz".getBytes(StandardCharsets.US_ASCII)));
		// poll gives null after 10 s; first.id then fails with a NullPointerException rather than
		// an assertion.
		GameServer.Packet first = server.received.poll(10, TimeUnit.SECONDS);
		assertEquals(300, first.id);
		assertEquals(7, first.session);
		assertEquals(9, first.code);
		assertEquals("abc", new String(first.body, StandardCharsets.US_ASCII));
		GameServer.Packet second = server.received.poll(10, TimeUnit.SECONDS);
		assertEquals(301, second.id);
		assertEquals(8, second.session);
		assertEquals(0, second.code);
		assertEquals("xyz", new String(second.body, StandardCharsets.US_ASCII));
	}

	@Test
	public void gatewayPacketsReachOnCommandAndOnOutPlay() throws Exception {
		logIn();
		// push takes id, session and body. An ordinary id such as 200 reaches OnCommand as
		// "session id body", while ids 3 and 4 both reach OnOutPlay with just the session.
		server.push(200, 9, "news".getBytes(StandardCharsets.US_ASCII));
		await("OnCommand 9 200 news");
		server.push(3, 12, new byte[0]);
		await("OnOutPlay 12");
		server.push(4, 13, new byte[0]);
		await("OnOutPlay 13");
	}

	@Test
	public void heartbeatAnswersRefreshLastResponseTime() throws Exception {
		logIn();
		Thread.sleep(500);
		// Half a second after login, any heartbeats already counted are discarded, so tryAcquire
		// waits up to 8 s for a new one and the loop checks that its answer moved
		// lastResponseTime.
		server.heartbeats.drainPermits();
		long before = gateway().lastResponseTime;
		assertTrue(server.heartbeats.tryAcquire(8, TimeUnit.SECONDS));
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to 5 s, because the answer arrives after the heartbeat and is
		// handled on the client's own thread.
		while (gateway().lastResponseTime == before && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(gateway().lastResponseTime > before);
	}

	@Test
	public void silentGatewayIsDroppedAndLoggedInAgain() throws Exception {
		logIn();
		Thread.sleep(500); // the answer to the first heartbeat is in
		// Zero makes the gateway look silent since the epoch, so the client's own check drops it
		// and logs in again without any test call.
		gateway().lastResponseTime = 0;
		await("OnDisconnect", "OnConnect", "OnReady");
	}

	@Test
	public void droppedGatewayLogsInAgainThroughDispatch() throws Exception {
		logIn();
		// The server closes the gateway side; the client must notice and log in again through
		// dispatch by itself.
		server.dropGateway();
		await("OnDisconnect", "OnConnect", "OnReady");
	}

	@Test
	public void downServerIsRetriedUntilItListens() throws Exception {
		// The port is saved before close, so the new server binds the same pair the client keeps
		// trying.
		int port = server.dispatchPort();
		server.close();
		connect(server, "secret");
		// With nothing listening, the client first reports OnNetworkFail with code 0 and keeps
		// retrying. OnReconnect follows once the new server binds.
		await("OnNetworkFail 0");
		server = new GameServer(port, port + 1, "alice:secret");
		await("OnReconnect", "OnConnect", "OnReady");
	}

	@Test
	public void closeEndsEveryConnectionForGood() throws Exception {
		logIn();
		JniMgr.Close();
		// Drops whatever Close itself reported, so the await below catches only later callbacks
		// such as a reconnect.
		GameHost.clear();
		long end = System.currentTimeMillis() + 5000;
		while (server.connections() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, server.connections());
		// Any callback starting with "On" within 2 s would mean the client came back; null shows
		// none did, and the connection count stays 0.
		assertNull(GameHost.await(2000, "On"));
		assertEquals(0, server.connections());
		assertFalse(JniMgr.SendData(100, 1, 0, new byte[1]));
	}

	@Test
	public void reportsListEveryEntry() {
		// SystemWatcher and BufferPool report through static methods, with memory entries shown as
		// name->size.
		SystemWatcher.addMemoryReport(1024, "pool");
		SystemWatcher.addMemoryReport(2048, "cache");
		String memory = SystemWatcher.getMemoryReport();
		assertTrue(memory, memory.contains("pool->1024") && memory.contains("cache->2048"));
		// Only the largest input is kept: 100 from cmd 5 must survive the later 50 from cmd 6.
		SystemWatcher.updateInputSize(100, 5);
		SystemWatcher.updateInputSize(50, 6);
		SystemWatcher.updateOutputSize(70, 7);
		String largest = SystemWatcher.getMaxSizeCmd();
		assertTrue(largest, largest.contains("接收最长:100 cmd 5") && largest.contains("发送最长:70 cmd 7"));
		// init(2, 16) adds a pool of 2 buffers of 16 bytes. The report must also list 1000 buffers
		// of 1024 bytes, which this call did not ask for.
		new BufferPool().init(2, 16);
		String pools = BufferPool.getReport();
		assertTrue(pools, pools.contains("count 1000 datasize 1024") && pools.contains("count 2 datasize 16"));
	}

	/** The gateway connector, which JniMgr keeps only inside its ConnectorMgr. */
	@SuppressWarnings("unchecked")
	private static Connector gateway() throws ReflectiveOperationException {
		// connectorMgr is static, hence get(null); the map is keyed by connector id and key 0 is
		// taken as the gateway. Renaming either field breaks these tests at run time, not at
		// compile time.
		Field mgr = JniMgr.class.getDeclaredField("connectorMgr");
		mgr.setAccessible(true);
		Field connectors = ConnectorMgr.class.getDeclaredField("connectors");
		connectors.setAccessible(true);
		return ((Map<Integer, Connector>) connectors.get(mgr.get(null))).get(0);
	}
}
