package com.lanrimex.banghajimp3offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the outside hosts that the app's remote entries live on, run on this machine
 * (localhost:8089, the address the playlists' data names). It serves the audio files in
 * stubs/server/files, the remote playlist stubs/server/playlist.m3u, an endless live MP3 stream at
 * /stream (radio_tone.mp3 over and over, at its bitrate), and that stream's status page /7.html
 * ("current listeners,status,peak,max,unique listeners,bitrate,song title"), counted from the
 * connections it really has.
 */
public final class RemoteServer {
	public static final int PORT = 8089;
	private static final File ROOT = new File("stubs/server");
	private static final File RADIO = new File(ROOT, "files/radio_tone.mp3");
	private static final int BITRATE_KBPS = 32;
	private static final int MAX_LISTENERS = 16;

	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<String>();

	private RemoteServer() {
	}

	/** Starts the server in the background; does nothing when it already runs. */
	public static synchronized void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
		} catch (BindException alreadyRunning) {
			return;
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "RemoteServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(threads);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Serving on http://localhost:" + PORT + "/ (Ctrl-C stops)");
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/7.html")) {
			String song = RADIO.getName().replaceFirst("\\.mp3$", "");
			String body;
			synchronized (RemoteServer.class) {
				body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
						+ uniqueListeners.size() + "," + BITRATE_KBPS + "," + song + "</body></html>";
			}
			send(exchange, 200, "text/html", body.getBytes("UTF-8"));
		} else if (path.equals("/stream")) {
			stream(exchange);
		} else if (path.equals("/playlist.m3u")) {
			send(exchange, 200, "audio/x-mpegurl", Files.readAllBytes(new File(ROOT, "playlist.m3u").toPath()));
		} else if (path.startsWith("/files/") && !path.contains("..") && new File(ROOT, path).isFile()) {
			send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(ROOT, path).toPath()));
		} else {
			send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Sends the radio file again and again, a second of audio each second, until the client leaves. */
	private static void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(RADIO.toPath());
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (RemoteServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(client);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int perSecond = BITRATE_KBPS * 1000 / 8;
			for (int at = 0; ; at = (at + perSecond) % audio.length) {
				int n = Math.min(perSecond, audio.length - at);
				out.write(audio, at, n);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException clientLeft) {
			// The listener went away.
		} finally {
			synchronized (RemoteServer.class) {
				listeners--;
			}
		}
	}
}
