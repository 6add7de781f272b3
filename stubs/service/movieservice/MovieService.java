package movieservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the movie service that the plug-in talks to (its get_movie_info.php, net_get.php
 * and net_put.php), which is not part of this project. It listens on 127.0.0.1 only and serves a
 * folder that holds the movie files and the list {@value #LIST}:
 * <pre>
 * # comment
 * Preview-Size: 640x480
 * Video-Size: 640x480
 * # name, width0, height0, duration0, x, y, width, duration
 * MOVIE00.mp4, 640, 480, 8.89, 100, 100, 100, 3
 * </pre>
 * Each movie's size and SHA-1 are computed from its file. Uploads are stored in another folder.
 */
public final class MovieService implements Closeable {
	/** The name of the movie list in the movie folder. */
	public static final String LIST = "movies.txt";

	private final File mMovieDir;
	private final File mUploadDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Starts the service.
	 * @param movieDir	the folder with the movies and their list.
	 * @param uploadDir	the folder where uploads are stored; made when missing.
	 * @param port		the port on 127.0.0.1, or 0 for a free one.
	 */
	public MovieService(File movieDir, File uploadDir, int port) throws IOException {
		mMovieDir = movieDir.getCanonicalFile();
		mUploadDir = uploadDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/unity/get_movie_info.php", this::movieInfo);
		mServer.createContext("/unity/net_get.php", this::movie);
		mServer.createContext("/unity/net_put.php", this::upload);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** The URL of one of the service's scripts, e.g. "net_get.php". */
	public URL url(String script) throws IOException {
		return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/unity/" + script);
	}

	/** What the service answered, a line a request. */
	public List<String> log() {
		synchronized (mLog) {
			return new ArrayList<>(mLog);
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void log(String line) {
		mLog.add(line);
		System.out.println("MovieService: " + line);
	}

	/** 200 with the headers Movie-Info, Preview-Size and Video-Size, read from the list. */
	private void movieInfo(HttpExchange exchange) throws IOException {
		List<String> entries = new ArrayList<>();
		String previewSize = null;
		String videoSize = null;
		for (String line : Files.readAllLines(new File(mMovieDir, LIST).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("Preview-Size:")) {
				previewSize = line.substring("Preview-Size:".length()).trim();
				continue;
			}
			if (line.startsWith("Video-Size:")) {
				videoSize = line.substring("Video-Size:".length()).trim();
				continue;
			}
			String[] fields = line.split(",", 2);
			File movie = new File(mMovieDir, fields[0].trim());
			String rest = fields.length > 1 ? fields[1].replace(" ", "") : "";
			entries.add(fields[0].trim() + "," + movie.length() + "," + sha1(movie) + "," + rest);
		}
		String movieInfo = String.join(";", entries);
		exchange.getResponseHeaders().set("Movie-Info", movieInfo);
		if (previewSize != null)
			exchange.getResponseHeaders().set("Preview-Size", previewSize);
		if (videoSize != null)
			exchange.getResponseHeaders().set("Video-Size", videoSize);
		answer(exchange, 200, null);
		log("movie info -> 200: |" + movieInfo + "|, preview " + previewSize + ", video " + videoSize);
	}

	/**
	 * 205 with the movie named by Movie-Name when its size differs from the Content-Length the
	 * client sent (the bytes it already has), 304 when it is the same, 404 for a name it lacks.
	 */
	private void movie(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestHeaders().getFirst("Movie-Name");
		String held = exchange.getRequestHeaders().getFirst("Content-Length");
		File movie = name == null ? null : new File(mMovieDir, name).getCanonicalFile();
		if (movie == null || !movie.isFile() || !mMovieDir.equals(movie.getParentFile())) {
			answer(exchange, 404, null);
			log("movie |" + name + "| -> 404");
		} else if (held != null && Long.parseLong(held.trim()) == movie.length()) {
			answer(exchange, 304, null);
			log("movie |" + name + "|, client holds " + held + " bytes -> 304");
		} else {
			answer(exchange, 205, movie);
			log("movie |" + name + "|, client holds " + held + " bytes -> 205 with " + movie.length() + " bytes");
		}
	}

	/** Stores the body of a PUT as USER_MOVIE.mp4 and answers 200 with a line naming it. */
	private void upload(HttpExchange exchange) throws IOException {
		String userId = exchange.getRequestHeaders().getFirst("User-Id");
		String movieId = exchange.getRequestHeaders().getFirst("Movie-Id");
		if (!"PUT".equals(exchange.getRequestMethod()) || userId == null || movieId == null) {
			answer(exchange, 400, null);
			log("upload " + exchange.getRequestMethod() + ", user " + userId + ", movie " + movieId + " -> 400");
			return;
		}
		mUploadDir.mkdirs();
		File stored = new File(mUploadDir, safe(userId) + "_" + safe(movieId) + ".mp4");
		long bytes = 0;
		try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(stored)) {
			bytes = in.transferTo(out);
		}
		byte[] body = ("stored " + stored.getName() + " (" + bytes + " bytes)\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		log("upload user " + userId + ", movie " + movieId + " -> 200: stored " + stored.getName()
				+ " (" + bytes + " bytes)");
	}

	/**
	 * Sends the status with the file as the body, or no body. The connection is closed afterwards:
	 * a GET that carries a Content-Length has no body behind it, so nothing more may be read from
	 * that connection.
	 */
	private static void answer(HttpExchange exchange, int status, File body) throws IOException {
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length());
		if (body != null) {
			try (InputStream in = new FileInputStream(body); OutputStream out = exchange.getResponseBody()) {
				in.transferTo(out);
			}
		}
		exchange.close();
	}

	private static String safe(String id) {
		return id.replaceAll("[^A-Za-z0-9-]", "-");
	}

	private static String sha1(File file) throws IOException {
		if (!file.isFile())
			return "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
