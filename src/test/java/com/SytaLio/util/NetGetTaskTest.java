/*
 * Runs NetGetTask's background step on the test thread against loopback servers, each downloading
 * A.mp4 into a temporary folder. The servers answer 205 with a chunked body, with no body, or with
 * a body cut short, and one test targets a closed port. Each failed transfer must give -1, while a
 * missing URL or file gives null. Another test switches the JVM's default locale and checks that
 * every value from HeaderInfo.getHeaders stays plain ASCII.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NetGetTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Calls doInBackground directly with an empty header map, so no executor or looper is
	 * involved; the fourth constructor argument is null.
	 */
	private Integer get(URL url, File file) {
		return new NetGetTask("A.mp4", url, file, null).doInBackground(new HashMap<String, String>());
	}

	/** A 205 with no Content-Length (a chunked body) or with 0 stores nothing and gives -1. */
	@Test
	public void a205WithoutAUsableContentLengthGivesMinusOne() throws IOException {
		// Port 0 asks for any free port on the loopback address, and backlog 0 leaves the queue
		// length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/chunked", exchange -> {
			// A length of 0 makes the JDK server send a chunked body, so the reply carries no
			// Content-Length.
			exchange.sendResponseHeaders(205, 0);
			exchange.getResponseBody().write("movie".getBytes());
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			// A length of -1 sends no body at all.
			exchange.sendResponseHeaders(205, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File file = new File(tmp.getRoot(), "A.mp4");
			assertEquals(Integer.valueOf(-1), get(new URL(base + "/chunked"), file));
			assertEquals(Integer.valueOf(-1), get(new URL(base + "/empty"), file));
			// Neither failed download may leave the target file behind.
			assertFalse(file.exists());
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** The connection drops after 100 of the 1000 bytes the server announced. */
	@Test
	public void a205WhoseBodyEndsEarlyGivesMinusOne() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					// Reads up to 8192 bytes of the request once, before replying; whatever else
					// was sent is ignored.
					socket.getInputStream().read(new byte[8192]);
					socket.getOutputStream().write("HTTP/1.1 205 Reset Content\r\nContent-Length: 1000\r\n\r\n".getBytes());
					// Only 100 of the 1000 announced bytes are written, and the socket closes when
					// the try block ends, cutting the body short.
					socket.getOutputStream().write(new byte[100]);
				} catch (IOException e) {
					// Runnable cannot throw IOException, so it is wrapped; this ends the server
					// thread and does not fail the test by itself.
					throw new UncheckedIOException(e);
				}
			}).start();
			URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/net_get.php");
			assertEquals(Integer.valueOf(-1), get(url, new File(tmp.getRoot(), "A.mp4")));
		}
	}

	/** Android's HTTP stack refuses a header value that is not plain ASCII. */
	@Test
	public void theHeadersArePlainAsciiUnderAnyLanguage() {
		// The default locale is JVM-wide, so it is saved here and restored in finally to keep it
		// from leaking into other tests.
		Locale locale = Locale.getDefault();
		try {
			for (String language : new String[] {"ja", "nb"}) {
				Locale.setDefault(new Locale(language));
				// Setting the static headers field to null before each call, and again in finally,
				// keeps a map built under one locale from carrying over to the next.
				ReflectionHelpers.setStaticField(HeaderInfo.class, "headers", null);
				for (String value : HeaderInfo.getHeaders(RuntimeEnvironment.getApplication()).values())
					assertTrue(value, value.matches("\\p{ASCII}*"));
			}
		} finally {
			Locale.setDefault(locale);
			ReflectionHelpers.setStaticField(HeaderInfo.class, "headers", null);
		}
	}

	@Test
	public void noServerGivesMinusOneAndNoUrlOrFileGivesNull() throws IOException {
		// Binds a free port and then closes it, so the URL points at a port with no listener.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		URL url = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/net_get.php");
		closed.close();
		File file = new File(tmp.getRoot(), "A.mp4");
		assertEquals(Integer.valueOf(-1), get(url, file));
		// A null URL or a null file gives null rather than -1.
		assertNull(get(null, file));
		assertNull(get(url, null));
	}
}
