// Stand-in for the SCE API, the HTTP service that publishes each app's Redis servers; the real one
// can't be had here. It answers GET /api/redis/release?uid=N with the JSON array registered for uid N
// in DATAFILE, a properties file of uid=JSON array lines read again at each request; an unknown uid
// gets 404. Start it with Java's single-file launcher: java stubs/SCEApiStub.java PORT DATAFILE

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SCEApiStub {

	public static void main(String[] args) throws Exception {
		final Path dataFile = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/redis/release", exchange -> {
			Properties servers = new Properties();
			try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
				servers.load(reader);
			}
			String body = null;
			for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				if (param.startsWith("uid=")) {
					body = servers.getProperty(param.substring(4));
				}
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("SCE API stand-in on 127.0.0.1:" + args[0] + ", serving " + dataFile);
	}
}
