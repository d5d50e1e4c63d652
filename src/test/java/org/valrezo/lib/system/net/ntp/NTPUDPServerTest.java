/*
 * Starts an NTPUDPServer on a free port before each test and queries it with the Commons Net
 * client. It checks the reply's mode, version, stratum, poll and echoed originate time, and that
 * terminate stops the thread and releases the port.
 */
package org.valrezo.lib.system.net.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NTPUDPServerTest {
	private int port;
	private NTPUDPServer server;

	/**
	 * The probe socket is closed before returning, so the port is unbound when the server takes
	 * it. NTPTimeTest also uses this.
	 */
	static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void startServer() throws Exception {
		this.port = freePort();
		this.server = new NTPUDPServer(this.port);
		this.server.start();
	}

	@After
	public void stopServer() {
		this.server.terminate();
	}

	@Test
	public void answersInServerModeEchoingTheClientTransmitTime() throws Exception {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(5000);
		long before = System.currentTimeMillis();
		TimeInfo info = client.getTime(InetAddress.getLoopbackAddress(), this.port);
		long after = System.currentTimeMillis();
		client.close();

		NtpV3Packet reply = info.getMessage();
		assertEquals(NtpV3Packet.MODE_SERVER, reply.getMode());
		assertEquals(3, reply.getVersion());
		assertEquals(1, reply.getStratum());
		assertEquals(4, reply.getPoll());
		long originate = reply.getOriginateTimeStamp().getTime();
		// The server copies the client's transmit time into originate, so that value must lie
		// between the two clock readings taken around the request.
		assertTrue(before <= originate && originate <= after);
	}

	@Test
	public void terminateEndsTheThreadAndFreesThePort() throws Exception {
		// Lets the server block in receive before it is told to stop.
		Thread.sleep(200);
		this.server.terminate();
		this.server.join(3000);
		assertFalse(this.server.isAlive());

		// Binding a new server to the same port succeeds only if the stopped server released its
		// socket.
		NTPUDPServer again = new NTPUDPServer(this.port);
		again.terminate();
	}
}
