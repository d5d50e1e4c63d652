package org.valrezo.lib.example;

import org.valrezo.lib.logging.LoggingUtils;
import org.valrezo.lib.system.net.ntp.NTPTime;
import org.valrezo.lib.system.net.ntp.NTPUDPServer;

/**
 * Runs an NTP server on a local port and a corrected clock that polls it.
 * Arguments: [port (default 12123)] [server host for the clock (default localhost)].
 */
public class NTPExample {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12123;
		String host = args.length > 1 ? args[1] : "localhost";

		LoggingUtils.initConsoleLogging();

		NTPUDPServer server = new NTPUDPServer(port);
		server.start();

		NTPTime time = new NTPTime(host, port, 1000, status -> System.out.println("status: " + status));
		time.start();

		for (int i = 0; i < 3; ++i) {
			Thread.sleep(1000);
			long ntp = time.getNTPTimeMillis();
			long local = System.currentTimeMillis();
			System.out.println("corrected: " + ntp + " local: " + local + " difference: " + (ntp - local) + " ms");
		}

		time.terminate();
		server.terminate();
		time.join();
		server.join();
	}
}
