/*
 * Tests NetPutTask against a loopback HttpServer whose /ok and /fail paths record each request and
 * answer 200 or 500 with the same two-line body. setUp builds a fresh server for each test and
 * tearDown stops it. The put helper runs the task's background step directly with user id "7" and
 * movie id 3, and the requests list shows which uploads reached the server.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetPutTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Synchronized because the server's handlers add to it on their own thread while the test
	 * thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ok", exchange -> answer(exchange, 200));
		server.createContext("/fail", exchange -> answer(exchange, 500));
		server.start();
	}

	private void answer(HttpExchange exchange, int status) throws IOException {
		// Records one line per request, the method, User-Id, Movie-Id and body, e.g. "PUT 7 3
		// take".
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Id") + " "
				+ exchange.getRequestHeaders().getFirst("Movie-Id") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Two lines; the task must join them without the newlines, giving "storedas 7_3".
		byte[] body = "stored\nas 7_3\n".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String put(String path, File file) throws IOException {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
		// doInBackground runs synchronously with an empty header map.
		return new NetPutTask("7", url, 3, file).doInBackground(new HashMap<String, String>());
	}

	private File file(String content) throws IOException {
		// newFile makes a new, uniquely named empty file in the temporary folder.
		File file = tmp.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void putsTheFileWithItsIdsAndJoinsTheAnswerLines() throws IOException {
		assertEquals("storedas 7_3", put("/ok", file("take")));
		assertEquals(List.of("PUT 7 3 take"), requests);
	}

	@Test
	public void anotherStatusOrNothingToSendGivesNull() throws IOException {
		// A 500 gives null even though the request reached the server.
		assertNull(put("/fail", file("take")));
		assertNull(put("/ok", new File(tmp.getRoot(), "missing.mp4")));
		assertNull(put("/ok", file("")));
		// Only the /fail request was recorded, so a missing file or an empty file sends nothing.
		assertEquals(List.of("PUT 7 3 take"), requests);
	}
}
