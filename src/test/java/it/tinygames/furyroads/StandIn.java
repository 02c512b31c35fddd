package it.tinygames.furyroads;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the ad service's stand-in, `java stubs/AdServer.java PORT KEYSTORE`, once for all tests, points the
 * JVM's https proxy at it, trusts its certificate, and runs the app's AsyncTasks in line so that their results wait on the main looper.
 */
final class StandIn {

	private static File log;
	private static int port;
	private static final String KEYSTORE = "target/adserver.p12";

	static synchronized void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (log == null) {
			port = freePort();
			log = File.createTempFile("adserver", ".log");
			log.deleteOnExit();
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", String.valueOf(port), KEYSTORE)
				.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("listening"); i++) Thread.sleep(100);
			assertTrue(Files.readString(log.toPath()), server.isAlive());
			System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", "adserver");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		proxy(port);
	}

	static void proxy(int proxyPort) {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxyPort));
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The campaign list requests that the stand-in has answered so far. */
	static List<String> serviceRequests() throws Exception {
		return Files.readAllLines(log.toPath()).stream().filter(line -> line.contains("/service/1/")).collect(Collectors.toList());
	}
}
