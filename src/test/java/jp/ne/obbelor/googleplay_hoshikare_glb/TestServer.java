/*
 * Runs a local HTTPS server with a key store from the test resources; tests register answers by
 * path, then read requests to see what the app sent. The one handler records each request before
 * it waits on held, so after hold() a test can check a request while its answer is still pending.
 * close() releases any held answer before it stops the server.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The game's servers for tests: HTTPS on 127.0.0.1:443, which the hosts file in the surefire
 * settings gives both server names. Paths answer what answer() set (404 otherwise); every request
 * is recorded as "path body".
 */
public class TestServer implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	private final HttpsServer server;
	/**
	 * Starts completed, so answers go out at once until hold() installs an open future.
	 */
	private volatile CompletableFuture<Void> held = CompletableFuture.completedFuture(null);

	public TestServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("src/test/resources/server.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + body);
			// With no executor set, the server handles exchanges on one thread, so a held answer
			// also delays every later request.
			held.join();
			Object[] answer = answers.getOrDefault(path, new Object[] {404, new byte[0]});
			byte[] bytes = (byte[])answer[1];
			// A length of -1 means no body follows, as for the 404 default or answer(path, 500,
			// new byte[0]); otherwise the exact byte count is sent.
			exchange.sendResponseHeaders((Integer)answer[0], bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public TestServer answer(String path, int status, byte[] body) {
		answers.put(path, new Object[] {status, body});
		return this;
	}

	public TestServer answer(String path, String body) {
		// Encodes the body with the platform default charset.
		return answer(path, 200, body.getBytes());
	}

	/** Answers wait, once their request is recorded, until the returned future completes. */
	public CompletableFuture<Void> hold() {
		// The handler reads the future only when it reaches join(), so a request already waiting
		// on an earlier future stays blocked until that future completes.
		return held = new CompletableFuture<Void>();
	}

	@Override
	public void close() {
		// Completing first lets a held handler finish before stop(0) shuts the server down without
		// waiting.
		held.complete(null);
		server.stop(0);
	}
}
