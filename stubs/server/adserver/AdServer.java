// Stand-in for the ad server (ad services are not rebuilt). It answers GET /ad?type=T&key=K with
// the JSON file DIR/K/T.json that the caller lays out (404 where there is none), serves any other
// file under DIR (a Range request "bytes=N-" gets 206 from offset N) and prints each request line.
// Run: java stubs/server/adserver/AdServer.java PORT DIR
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class AdServer {

	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final File dir;
	private final HttpServer server;

	public AdServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " Range: " + range);
		requests.add(line);
		System.out.println("ad server: " + line);

		String path = exchange.getRequestURI().getPath();
		File file = new File(dir, path);
		if (path.equals("/ad")) {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			file = new File(dir, query.get("key") + "/" + query.get("type") + ".json");
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			// Only the start N is read: for "bytes=N-M" the end M is ignored and the reply still
			// runs to the end of the file, where an HTTP server would send only bytes N to M.
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		int length = data.length - from;
		exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, length);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ad server on " + server.url() + ", serving " + new File(args[1]).getAbsolutePath());
	}
}
