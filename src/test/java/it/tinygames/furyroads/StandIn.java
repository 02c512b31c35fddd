package it.tinygames.furyroads;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the ad service's stand-in, `java stubs/AdServer.java PORT`, once for all tests, points the JVM's
 * http proxy at it, and runs the app's AsyncTasks in line so that their results wait on the main looper.
 */
final class StandIn {

	private static File log;
	private static int port;

	static synchronized void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (log == null) {
			port = freePort();
			log = File.createTempFile("adserver", ".log");
			log.deleteOnExit();
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("listening"); i++) Thread.sleep(100);
			assertTrue(Files.readString(log.toPath()), server.isAlive());
		}
		proxy(port);
	}

	static void proxy(int proxyPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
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
