/*
 * Runs Network's upload and download against a local HttpServer on a free port. The handler reads
 * the path as /status/text and answers with that status and text, and it keeps the request body in
 * body. A path starting with /slow first counts down arrived and then waits on release before it
 * answers 200. This lets the download test hold a transfer open. Outcomes are checked through the
 * success or failure callback name that each call hands to NativeGame.
 */
package com.galnenix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import game.NativeGame;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private HttpServer server;
	private String url, dir;
	/**
	 * Written on the server's handler thread and read on the test thread, which is why it is
	 * volatile.
	 */
	private volatile String body;
	/**
	 * Both latches fire once. arrived shows that a slow request has reached the server, and
	 * release lets it answer.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);

	/** Answers /<code>/<text> with that status and text; /slow/<text> waits for release. */
	@Before
	public void setUp() throws Exception {
		NativeGame.clear();
		dir = Files.createTempDirectory("net").toString();
		// Port 0 lets the system pick a free port, which is read back after start to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// ISO-8859-1 maps each byte to one char, so the 0 and 0xff bytes of the upload can be
			// compared exactly as text.
			body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			String[] p = ex.getRequestURI().getPath().split("/");
			if (p[1].equals("slow")) {
				arrived.countDown();
				try { release.await(); } catch (InterruptedException e) {}
				p[1] = "200";
			}
			byte[] out = p[2].getBytes();
			ex.sendResponseHeaders(Integer.parseInt(p[1]), out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releases any slow handler still waiting before the server is stopped.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void uploadSendsOneMultipartPartAndReportsTheAnswer() throws Exception {
		File f = new File(dir, "a.bin");
		Files.write(f.toPath(), new byte[] { 'h', 'i', 0, (byte) 0xff });
		Network.upload("a.bin", f.getPath(), url + "/200/success", "upOk", "upFail");
		assertEquals("a.bin", NativeGame.await("upOk"));
		// The expected body is one multipart part with the boundary "*****", the field name
		// uploaded_file, the file's name, and the raw file bytes followed by the closing boundary.
		assertEquals("--*****\r\nContent-Disposition: form-data; name=\"uploaded_file\";filename=\"a.bin\"\r\n\r\n"
				+ "hi\0\u00ff\r\n--*****--\r\n", body);
		// Both of these uploads count as failures: the first has status 200 but the body "failed",
		// and the second has status 500 but the body "success". The assertion at the end of the
		// test checks that neither success callback was sent.
		Network.upload("a.bin", f.getPath(), url + "/200/failed", "ok2", "fail2");
		Network.upload("a.bin", f.getPath(), url + "/500/success", "ok3", "fail3");
		assertEquals("a.bin", NativeGame.await("fail2"));
		NativeGame.await("fail3");
		assertFalse(NativeGame.methods().contains("ok2") || NativeGame.methods().contains("ok3"));
	}

	@Test
	public void downloadWritesIntoNewFoldersOrFails() throws Exception {
		String out = dir + "/x/y/f.txt";
		Network.download("f", url + "/slow/hello", out, "dlOk", "dlFail");
		arrived.await();
		// A second download to the same path while the first one is held open. The final assertion
		// shows that it sends neither callback. The sleep gives it time to act before the first
		// download is released.
		Network.download("f", url + "/200/again", out, "ok2", "fail2");
		Thread.sleep(300);
		release.countDown();
		assertEquals("f", NativeGame.await("dlOk"));
		// The download created the missing folders x/y and wrote the body into the file.
		assertEquals("hello", new String(Files.readAllBytes(new File(out).toPath())));
		// Binding and then closing a socket gives a port with nothing listening, so the download
		// there fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Network.download("g", url + "/404/none", dir + "/g", "ok3", "fail3");
		Network.download("h", "http://127.0.0.1:" + closed.getLocalPort() + "/", dir + "/h", "ok4", "fail4");
		assertEquals("g", NativeGame.await("fail3"));
		assertEquals("h", NativeGame.await("fail4"));
		// Exactly three callbacks were sent, so nothing was sent for ok2, fail2, ok3 or ok4.
		assertEquals("[dlOk, fail3, fail4]", String.valueOf(NativeGame.methods().stream().sorted().toList()));
	}
}
