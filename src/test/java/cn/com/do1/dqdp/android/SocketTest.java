/*
 * Runs MinaSocketClient against an in-process MINA acceptor on a loopback port that the OS picks,
 * first in plain text and then with TLS. Each test calls start, which sets up the server and then
 * builds, connects and checks the client. The three queues carry lines and sessions from MINA's
 * I/O threads to the test thread, and next waits on them. tearDown closes both ends whatever state
 * the test left them in.
 */
package cn.com.do1.dqdp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.do1.dqdp.android.socket.DefaultHandler;
import cn.com.do1.dqdp.android.socket.MinaSocketClient;
import cn.com.do1.dqdp.android.socket.SSLContextGenerator;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MinaSocketClient and SSLContextGenerator against a line server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own acceptor and
	 * queues.
	 */
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<String>();
	/**
	 * Each server session that opens is pushed here, so a second item shows that the client
	 * reconnected on its own.
	 */
	private final BlockingQueue<IoSession> opened = new LinkedBlockingQueue<IoSession>();
	private final BlockingQueue<String> clientLines = new LinkedBlockingQueue<String>();
	private MinaSocketClient client;

	/**
	 * When an ssl filter is given it is added before the codec, so it sits nearer the network and
	 * the codec only sees decrypted bytes; the server frames lines in UTF-8.
	 */
	private void start(SslFilter ssl) throws Exception {
		if (ssl != null) {
			acceptor.getFilterChain().addLast("ssl", ssl);
		}
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void sessionOpened(IoSession session) {
				opened.add(session);
			}

			@Override
			public void messageReceived(IoSession session, Object message) {
				serverLines.add(message.toString());
			}
		});
		// Port 0 lets the OS pick a free port; the client is built only after bind because it
		// needs the port that was actually bound.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		client = new MinaSocketClient("127.0.0.1", acceptor.getLocalAddress().getPort());
		// Set before init and connect; super runs first so the default handling still happens,
		// then the line is recorded for the test.
		client.socketClientHandler = new DefaultHandler(client) {
			@Override
			public void messageReceived(IoSession ss, Object o) throws Exception {
				super.messageReceived(ss, o);
				clientLines.add(o.toString());
			}
		};
		client.init();
		client.connect();
		assertTrue(client.isConnected());
	}

	@After
	public void tearDown() {
		if (client.connector != null) {
			client.exitClient();
		}
		// dispose(true) waits for the acceptor's threads to end, so no server thread outlives the
		// test.
		acceptor.dispose(true);
	}

	/**
	 * Gives null after 20 seconds with nothing queued, which then fails the assertion that uses
	 * the result.
	 */
	private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		return queue.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void theClientExchangesLinesReconnectsAndExits() throws Exception {
		start(null);
		// A non-ASCII line checks that both ends agree on UTF-8.
		client.session.write("你好");
		assertEquals("你好", next(serverLines));
		// The first session the server saw is the client's; writing on it tests the
		// server-to-client direction.
		IoSession first = next(opened);
		first.write("hi");
		assertEquals("hi", next(clientLines));

		// Closing from the server side must lead the client to open a new session; the loop then
		// polls up to 200 × 50 ms = 10 s for isConnected before writing again.
		first.closeNow();
		assertNotNull(next(opened));
		for (int i = 0; i < 200 && !client.isConnected(); i++) {
			Thread.sleep(50);
		}
		client.session.write("again");
		assertEquals("again", next(serverLines));

		// Kept before exitClient so the same connector can be checked for disposal; the one-second
		// poll then shows that no further reconnect opened a session.
		SocketConnector connector = client.connector;
		client.exitClient();
		assertTrue(connector.isDisposed());
		assertNull(opened.poll(1, TimeUnit.SECONDS));
		assertFalse(client.isConnected());
	}

	@Test
	public void startSslSendsLinesThroughTls() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The server's key comes from the same key.bks asset the client loads, with store password
		// storepass and key password keypass.
		KeyStore keys = KeyStore.getInstance("BKS");
		keys.load(ctx.getAssets().open("key.bks"), "storepass".toCharArray());
		KeyManagerFactory serverKeys = KeyManagerFactory.getInstance("X509");
		serverKeys.init(keys, "keypass".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(serverKeys.getKeyManagers(), null, null);
		SslFilter serverSsl = new SslFilter(serverContext);
		start(serverSsl);

		SSLContextGenerator generator = new SSLContextGenerator();
		generator.setKeyStorePath("key.bks");
		generator.setCertPwd("storepass");
		generator.setKeyStorePwd("keypass");
		generator.setTrustKeyStorePath("trust.bks");
		generator.setTrustKeyPwd("trustpass");
		// The session is already open, so TLS starts on it; the server's SslFilter then reports
		// TLS as started on the session it opened.
		client.startSSL(generator.getSslContext(ctx));
		client.session.write("secret");
		assertEquals("secret", next(serverLines));
		assertTrue(serverSsl.isSslStarted(next(opened)));

		// With the key password given as store password, the store cannot be loaded, and
		// getSslContext returns null rather than throwing.
		generator.setCertPwd("keypass");
		assertNull(generator.getSslContext(ctx));
	}
}
