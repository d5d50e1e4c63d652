/*
 * Runs an NTPTime client against a real NTPUDPServer on a free port, or against a fake server, and
 * checks the statuses the client reports. The listener queues each status and expect takes them in
 * order, so each test asserts their order and that each one arrives in time. After each test, the
 * server and any started client are stopped.
 */
package org.valrezo.lib.system.net.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.valrezo.lib.system.net.ntp.NTPTimeUpdateStatusListener.NTPUpdateStatus;

public class NTPTimeTest {
	/**
	 * Filled from the client's thread through the listener, so the test thread can block until
	 * each status arrives.
	 */
	private final BlockingQueue<NTPUpdateStatus> statuses = new LinkedBlockingQueue<>();
	private int port;
	private NTPUDPServer server;
	private NTPTime time;

	@Before
	public void startServer() throws Exception {
		this.port = NTPUDPServerTest.freePort();
		this.server = new NTPUDPServer(this.port);
		this.server.start();
	}

	@After
	public void stopAll() {
		this.server.terminate();
		if (this.time != null) this.time.terminate();
	}

	private void startTime(String host, int port, long syncInterval) {
		this.time = new NTPTime(host, port, syncInterval, this.statuses::add);
		this.time.start();
	}

	private void expect(NTPUpdateStatus... expected) throws InterruptedException {
		for (NTPUpdateStatus status : expected) {
			// poll returns null after 30 seconds, so a missing status fails the comparison rather
			// than hanging the test.
			assertEquals(status, this.statuses.poll(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void syncsWithTheServer() throws Exception {
		startTime("localhost", this.port, 60000);
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.SUCCEEDED);
		assertTrue(Math.abs(this.time.getNTPTimeMillis() - System.currentTimeMillis()) < 1000);
	}

	@Test
	public void failedRoundsThenSettersTakeEffectOnTheNextRound() throws Exception {
		// The .invalid domain never resolves, so the first round fails. The 500 ms interval starts
		// the next round soon after each setter is called.
		startTime("no-such-host.invalid", NTPUDPServerTest.freePort(), 500);
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.FAILED);
		this.time.setNTPServer("localhost");
		// Nothing answers on this port: the round fails once the client's timeout passes.
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.FAILED);
		this.time.setNTPServerPort(this.port);
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.SUCCEEDED);
	}

	@Test
	public void appliesTheServerOffsetToTheLocalClock() throws Exception {
		long hour = 3600000;
		try (DatagramSocket fakeServer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			fakeServer.setSoTimeout(10000);
			startTime(fakeServer.getLocalAddress().getHostAddress(), fakeServer.getLocalPort(), 60000);

			NtpV3Packet request = new NtpV3Impl();
			fakeServer.receive(request.getDatagramPacket());
			NtpV3Packet reply = new NtpV3Impl();
			reply.setMode(NtpV3Packet.MODE_SERVER);
			reply.setVersion(3);
			// Echoing the request's transmit time as the originate time lets the client match this
			// reply to its request.
			reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
			// Both server times run one hour ahead, so the computed offset is about +3600000 ms,
			// which the final assertion checks to within one second.
			reply.setReceiveTimeStamp(TimeStamp.getNtpTime(System.currentTimeMillis() + hour));
			reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + hour));
			reply.getDatagramPacket().setSocketAddress(request.getDatagramPacket().getSocketAddress());
			fakeServer.send(reply.getDatagramPacket());
		}
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.SUCCEEDED);
		assertTrue(Math.abs(this.time.getNTPTimeMillis() - System.currentTimeMillis() - hour) < 1000);
	}

	@Test
	public void terminateEndsTheThreadDuringALongInterval() throws Exception {
		startTime("localhost", this.port, 60000);
		expect(NTPUpdateStatus.UPDATING, NTPUpdateStatus.SUCCEEDED);
		this.time.terminate();
		// With a 60 s interval, the next round is a minute away, yet the thread must end within 3
		// s of terminate.
		this.time.join(3000);
		assertFalse(this.time.isAlive());
	}
}
