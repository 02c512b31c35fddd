// A stand-in for the ad service, not the service itself: run from the project's root as
// `java stubs/AdServer.java PORT`. It listens on 127.0.0.1:PORT and answers the requests that reach it
// through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT):
// /service/1/?...&cmd=interstitial with the campaign list in stubs/campaigns.json, and /pics/NAME with
// the picture stubs/NAME. Each request is printed on standard output.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class AdServer {

	private static final Path DIR = Path.of("stubs");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/service/1/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean interstitial = query != null && Arrays.asList(query.split("&")).contains("cmd=interstitial");
			answer(exchange, interstitial ? DIR.resolve("campaigns.json") : null);
		});
		server.createContext("/pics/", exchange ->
			answer(exchange, DIR.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString())));
		server.start();
		System.out.println("AdServer listening on 127.0.0.1:" + args[0]);
	}

	private static void answer(HttpExchange exchange, Path file) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (file == null || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
