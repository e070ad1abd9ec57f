// Stand-in for the station host (app-host.example): serves a folder's files at their paths and a live
// stream at /live, audio bytes (silence) with ICY metadata whose titles come in turn from titles.txt.
// Run: java stubs/station/StationHost.java PORT FOLDER, and point http.proxyHost/http.proxyPort at it.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationHost {

	static final int META_INT = 1024;
	private static final AtomicInteger nextTitle = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/live")) {
					live(exchange, Files.readAllLines(new File(folder, "titles.txt").toPath()));
				} else {
					File file = new File(folder, path);
					if (!file.isFile()) {
						exchange.sendResponseHeaders(404, -1);
					} else {
						exchange.sendResponseHeaders(200, file.length());
						exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
					}
				}
			} catch (IOException | InterruptedException e) {
				// o cliente fechou a conexão
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void live(HttpExchange exchange, List<String> titles) throws IOException, InterruptedException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		while (true) {
			out.write(new byte[META_INT]);
			String title = titles.get(nextTitle.getAndIncrement() % titles.size());
			byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
			block[0] = (byte) ((text.length + 15) / 16);
			System.arraycopy(text, 0, block, 1, text.length);
			out.write(block);
			out.flush();
			Thread.sleep(100);
		}
	}
}
