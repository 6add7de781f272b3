package com.SytaLio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NetGetTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Integer get(URL url, File file) {
		return new NetGetTask("A.mp4", url, file, null).doInBackground(new HashMap<String, String>());
	}

	/** A 205 with no Content-Length (a chunked body) or with 0 stores nothing and gives -1. */
	@Test
	public void a205WithoutAUsableContentLengthGivesMinusOne() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/chunked", exchange -> {
			exchange.sendResponseHeaders(205, 0);
			exchange.getResponseBody().write("movie".getBytes());
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			exchange.sendResponseHeaders(205, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File file = new File(tmp.getRoot(), "A.mp4");
			assertEquals(Integer.valueOf(-1), get(new URL(base + "/chunked"), file));
			assertEquals(Integer.valueOf(-1), get(new URL(base + "/empty"), file));
			assertFalse(file.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noServerGivesMinusOneAndNoUrlOrFileGivesNull() throws IOException {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		URL url = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/net_get.php");
		closed.close();
		File file = new File(tmp.getRoot(), "A.mp4");
		assertEquals(Integer.valueOf(-1), get(url, file));
		assertNull(get(null, file));
		assertNull(get(url, null));
	}
}
