// A stand-in for the ad service, not the service itself: run from the project's root as
// `java stubs/AdServer.java PORT KEYSTORE`. It listens on 127.0.0.1:PORT as the https proxy that the JVM's
// proxy settings name (https.proxyHost=127.0.0.1, https.proxyPort=PORT), and answers each CONNECT itself,
// over TLS with a certificate for cloud.gamestudio.example that it makes with keytool in KEYSTORE (a PKCS12
// file, password "adserver") unless the file is there; a JVM trusts it with javax.net.ssl.trustStore=KEYSTORE.
// It answers /service/1/?...&cmd=interstitial with the campaign list in stubs/campaigns.json, and
// /pics/NAME with the picture stubs/NAME. Each request is printed on standard output.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	private static final Path DIR = Path.of("stubs");

	public static void main(String[] args) throws Exception {
		char[] password = "adserver".toCharArray();
		if (!Files.exists(Path.of(args[1]))) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", args[1],
				"-storetype", "PKCS12", "-storepass", "adserver", "-alias", "adserver", "-keyalg", "RSA", "-validity", "3650",
				"-dname", "CN=cloud.gamestudio.example", "-ext", "SAN=dns:cloud.gamestudio.example").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/service/1/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean interstitial = query != null && Arrays.asList(query.split("&")).contains("cmd=interstitial");
			answer(exchange, interstitial ? DIR.resolve("campaigns.json") : null);
		});
		server.createContext("/pics/", exchange ->
			answer(exchange, DIR.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString())));
		server.start();

		// Each CONNECT, whatever host it names, is tunnelled to the server above
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("AdServer listening on 127.0.0.1:" + args[0]);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> {
				try {
					String head = readHead(client.getInputStream());
					if (!head.startsWith("CONNECT ")) {
						client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						client.close();
						return;
					}
					Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					pipe(target, client);
					pipe(client, target);
				} catch (IOException e) {
					System.out.println("AdServer " + e);
				}
			}).start();
		}
	}

	/** Reads a request's line and headers, up to the blank line. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) head.append((char) c);
		return head.toString();
	}

	/** Copies from one socket to the other until the first closes, then closes the other. */
	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try (to) {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// the other direction closed the tunnel
			}
		}).start();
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
