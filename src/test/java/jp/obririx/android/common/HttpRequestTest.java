/*
 * Runs HttpRequest against a JDK HttpServer bound to a free loopback port, polling each request
 * until it ends, as the engine does. The server echoes the method, URI, User-Agent, Cookie, Range
 * and body in a "reply to" line, so each assertion reads what the request actually sent. Special
 * paths give a 500 (/error), the tail of a fixed 36-byte body (/file), or a reply that stalls
 * until the release latch opens (/slow). The tests cover reuse of one object, POST, cookies,
 * errors, timeout, cancel, proxying and a resumed download.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J7: HttpRequest as the engine drives it, against a server on this machine. */
public class HttpRequestTest {
	/**
	 * The full /file body of 36 bytes; a ranged reply returns only its tail from the requested
	 * offset.
	 */
	private static final byte[] WHOLE = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's thread and read by the test thread, hence volatile.
	 */
	private volatile String seen;
	/**
	 * Holds /slow replies open. The cancel test and stopServer open it, so no handler stays
	 * blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// Drains the whole request body before replying, so POST data appears in the echo.
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				String path = exchange.getRequestURI().getPath();
				seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
						+ " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Range") + " " + body;
				byte[] reply = ("reply to " + seen).getBytes();
				int status = 200;
				if (path.equals("/error")) {
					status = 500;
				} else if (path.equals("/file")) {
					String range = exchange.getRequestHeaders().getFirst("Range");
					// Strips every non-digit from the Range header to get the start offset. For
					// example, "bytes=10-" gives 10, and the reply is the 26 bytes from offset 10
					// with status 206.
					int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
					reply = Arrays.copyOfRange(WHOLE, from, WHOLE.length);
					status = range == null ? 200 : 206;
				}
				OutputStream out = exchange.getResponseBody();
				if (path.equals("/slow")) {
					// A zero length selects chunked encoding: the first bytes are sent at once,
					// but the response stays open for up to 5 seconds.
					exchange.sendResponseHeaders(200, 0);
					out.write(reply);
					out.flush();
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				} else {
					exchange.sendResponseHeaders(status, reply.length);
					out.write(reply);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Opens the latch before stopping so that any stalled /slow handler can return.
		release.countDown();
		server.stop(0);
	}

	/** Polls the state until the request has ended, as the engine does. */
	private static void finish(HttpRequest request) throws InterruptedException {
		// Polls every 10 ms for at most 500 rounds (about 5 s) while the state is below
		// S_COMPLETE.
		for (int i = 0; i < 500 && request.GetState() < HttpRequest.S_COMPLETE; i++) {
			Thread.sleep(10);
		}
		// The request thread leaves this lock once done, so what it wrote is seen here.
		synchronized (request) {
		}
	}

	private static String received(HttpRequest request) {
		// Only the first GetReceiveDataLength bytes count; the buffer can be longer, as the
		// download test's copyOf shows.
		return new String(request.GetReceiveData(), 0, request.GetReceiveDataLength());
	}

	@Test
	public void getAndPostToMemory() throws Exception {
		HttpRequest get = new HttpRequest();
		get.SetUserAgent("Game/1");
		// For a GET the data is sent as the query string, so x=1 reaches the server as /data?x=1;
		// a return of 0 means the send started.
		assertEquals(0, get.SendRequest(base + "/data", null, "x=1".getBytes(), false));
		finish(get);
		assertEquals(HttpRequest.S_COMPLETE, get.GetState());
		assertEquals(200, get.GetStatusCode());
		// Without SetTimeoutSec, the connection's read timeout is 600000 ms, which is ten minutes.
		assertEquals(600000, get.mConnection.getReadTimeout());
		assertEquals("reply to GET /data?x=1 Game/1 null null ", received(get));
		assertTrue(get.GetLog().contains("Status Code = 200"));
		// The same request object sends again.
		get.Clear(false);
		assertEquals(0, get.SendRequest(base + "/again", null, null, false));
		finish(get);
		assertEquals("reply to GET /again Game/1 null null ", received(get));

		HttpRequest post = new HttpRequest();
		post.SendRequest(base + "/post", null, "a=b".getBytes(), true);
		finish(post);
		// Without SetUserAgent the request sends PESAM; for a POST the data goes in the body and
		// the URL has no query.
		assertEquals("reply to POST /post PESAM null null a=b", received(post));

		HttpRequest signed = new HttpRequest();
		// The second argument is sent as the Cookie header.
		signed.SendRequest(base + "/post", "sid=1", "zip".getBytes(), true);
		finish(signed);
		assertEquals("reply to POST /post PESAM sid=1 null zip", received(signed));
	}

	@Test
	public void badUrlServerErrorTimeoutAndCancel() throws Exception {
		HttpRequest bad = new HttpRequest();
		// A URL with no scheme fails at once with -1 and S_ERROR, so no polling is needed.
		assertEquals(-1, bad.SendRequest("no scheme", null, null, false));
		assertEquals(HttpRequest.S_ERROR, bad.GetState());

		HttpRequest error = new HttpRequest();
		error.SendRequest(base + "/error", null, null, false);
		finish(error);
		assertEquals(HttpRequest.S_ERROR, error.GetState());
		// A 500 ends in S_ERROR, but the status code is still recorded.
		assertEquals(500, error.GetStatusCode());

		HttpRequest timeout = new HttpRequest();
		// One second is shorter than the 5-second stall of /slow, so the read times out and the
		// request ends in S_ERROR.
		timeout.SetTimeoutSec(1);
		timeout.SendRequest(base + "/slow", null, null, false);
		finish(timeout);
		assertEquals(HttpRequest.S_ERROR, timeout.GetState());

		HttpRequest cancelled = new HttpRequest();
		cancelled.SendRequest(base + "/slow", null, null, false);
		// Cancel is called while the server holds the reply; opening the latch lets the connection
		// end, and the state is S_CANCELED rather than an error.
		cancelled.Cancel();
		release.countDown();
		finish(cancelled);
		assertEquals(HttpRequest.S_CANCELED, cancelled.GetState());
	}

	@Test
	public void proxyCarriesTheRequest() throws Exception {
		HttpRequest request = new HttpRequest();
		// The proxy is this same server, so the absolute URL on a .invalid host arrives as the
		// request URI.
		assertTrue(request.SetProxy("127.0.0.1", server.getAddress().getPort()));
		request.SendRequest("http://game.invalid/via", null, null, false);
		finish(request);
		assertEquals("reply to GET http://game.invalid/via PESAM null null ", received(request));
	}

	@Test
	public void aDownloadResumesIntoThePartialFile() throws Exception {
		String dir = folder.getRoot() + "/";
		HttpRequest request = new HttpRequest();
		request.SetFilePath(dir + "out/");
		request.SetTmpFilePath(dir + "tmp/");
		request.SetSaveFileName("file", ".bin");
		// The partial download lives under the save name plus TMP_FILE_SUFFIX; it holds the first
		// 10 bytes before the send.
		FileOutputStream out = new FileOutputStream(dir + "tmp/file" + HttpRequest.TMP_FILE_SUFFIX);
		out.write(WHOLE, 0, 10);
		out.close();
		request.SendRequest(base + "/file", null, null, false);
		finish(request);
		assertEquals(HttpRequest.S_COMPLETE, request.GetState());
		// The received length covers the whole 36-byte body, and out/file.bin holds exactly that
		// body.
		assertEquals(WHOLE.length, request.GetReceiveDataLength());
		assertArrayEquals(WHOLE, Files.readAllBytes(new File(dir + "out/file.bin").toPath()));
		assertArrayEquals(WHOLE, Arrays.copyOf(request.GetReceiveData(), WHOLE.length));
	}
}
