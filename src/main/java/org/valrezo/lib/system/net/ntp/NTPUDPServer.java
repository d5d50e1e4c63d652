/*
 * Answers NTP client requests on a UDP port as a stratum 1 server that uses the local clock. The
 * constructor binds the socket, so a port already in use fails there. run receives one packet at a
 * time, replies to its sender, and pauses 25 ms before the next receive, until terminate closes
 * the socket.
 */
package org.valrezo.lib.system.net.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.apache.log4j.Logger;

public class NTPUDPServer extends Thread {
	
	private Logger log = Logger.getLogger(getClass());
	
	public final static int DEFAULT_PORT = NtpV3Packet.NTP_PORT;
	
	private AtomicBoolean terminated = new AtomicBoolean(false);
	
	private DatagramSocket datagramSocket;
	
	public NTPUDPServer () throws IOException {
		this(DEFAULT_PORT);
	}
	
	public NTPUDPServer (int port) throws IOException {
		this.datagramSocket = new DatagramSocket(port);
	}
	
	@Override
	public void run() {
		NtpV3Packet recMessage = new NtpV3Impl();
		DatagramPacket receivePacket = recMessage.getDatagramPacket();
		
		while (!this.terminated.get() && !this.datagramSocket.isClosed()) {
			try {
				this.datagramSocket.receive(receivePacket);
				
				// The arrival time is read right after receive returns and becomes the reply's
				// receive timestamp.
				this.handlePacket(recMessage, System.currentTimeMillis());
				
				// A fresh packet is prepared after each reply, while a failed receive reuses the
				// same objects.
				recMessage = new NtpV3Impl();
				receivePacket = recMessage.getDatagramPacket();
			} catch (IOException e) {
				// Closing the socket during a blocking receive also lands here, so shutdown can
				// log one warning before the loop exits.
				this.log.warn("could not receive datagram packet", e);
			}
			
			try {
				Thread.sleep(25l);
			} catch (InterruptedException e) {}
		}
	}
	
	private void handlePacket (NtpV3Packet recMessage, long receiveTimeMillis) {
		NtpV3Packet message = new NtpV3Impl();
		DatagramPacket sendPacket = message.getDatagramPacket();
		
		// Copying the sender's address and port makes the reply go back to the requesting client.
		sendPacket.setAddress(recMessage.getDatagramPacket().getAddress());
		sendPacket.setPort(recMessage.getDatagramPacket().getPort());
		
		message.setMode(NtpV3Packet.MODE_SERVER);
		message.setVersion(NtpV3Packet.VERSION_3);
		message.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
		message.setStratum(1);
		message.setPoll(4);
		message.setReferenceId(0x1);
		
		// Echoing the client's transmit time as the originate time lets the client match the reply
		// and compute its delay and offset.
		message.setOriginateTimeStamp(recMessage.getTransmitTimeStamp());
		message.setReceiveTimeStamp(TimeStamp.getNtpTime(receiveTimeMillis));
		
		// The reference and transmit times share this one clock reading, taken just before
		// sending.
		TimeStamp now = TimeStamp.getCurrentTime();
		
		message.setReferenceTime (now);
		message.setTransmitTime (now);
		
		try {
			this.datagramSocket.send(sendPacket);
		} catch (IOException e) {
			this.log.warn("could not send response datagram packet", e);
		}
	}
	
	
	/**
	 * The interrupt cuts the sleep short; closing the socket ends a blocking receive.
	 */
	public void terminate() {
		this.terminated.set(true);
		this.interrupt();
		this.datagramSocket.close();
	}
}
