/*
 * Keeps a network-corrected clock on its own thread. Each round it copies the server settings,
 * queries the NTP server, stores the corrected time next to the local clock reading, then sleeps
 * for the sync interval. getNTPTimeMillis extrapolates from that stored pair, so between rounds it
 * advances with the local clock. A listener, if set, hears UPDATING and then SUCCEEDED or FAILED
 * in each round. Fields shared with other threads are guarded by this object's monitor, and
 * terminate ends the loop, after which the client is closed.
 */
package org.valrezo.lib.system.net.ntp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.log4j.Logger;

public class NTPTime extends Thread {
	
	private Logger log = Logger.getLogger(getClass());
	
	private final SimpleDateFormat simpleDate = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	
	private AtomicBoolean terminated = new AtomicBoolean(false);
	
	private NTPUDPClient ntpClient = new NTPUDPClient ();
	
	private long syncInterval;
	private String ntpServer;
	private int ntpServerPort;
	
	private long relativeTimeBase;
	private long systemTimeBase;
	
	private NTPTimeUpdateStatusListener listener;
	
	public NTPTime()
	{
		this(null, 0);
	}
	
	public NTPTime(String ntpServer, long syncInterval)
	{
		this(ntpServer, NtpV3Packet.NTP_PORT, syncInterval);
	}
	
	public NTPTime(String ntpServer, int ntpServerPort, long syncInterval)
	{
		this(ntpServer, ntpServerPort, syncInterval, null);
	}
	
	public NTPTime(String ntpServer, int ntpServerPort, long syncInterval, NTPTimeUpdateStatusListener listener)
	{
		// If the server never answers, the round ends with an IOException after five seconds and
		// is reported as FAILED.
		ntpClient.setDefaultTimeout(5000);
		
		this.syncInterval = syncInterval;
		this.ntpServer = ntpServer;
		this.ntpServerPort = ntpServerPort;
		this.listener = listener;
		
		this.setName("NTPTime Thread");
		
		// Until the first successful sync, getNTPTimeMillis returns the local clock.
		this.setSyncTime(System.currentTimeMillis());
	}
	
	public synchronized void setUpdateStatusListener(NTPTimeUpdateStatusListener listener) {
		this.listener = listener;
	}
	
	public synchronized NTPTimeUpdateStatusListener getUpdateStatusListener() {
		return this.listener;
	}
	
	public synchronized void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
	}
	
	public synchronized void setNTPServer(String ntpServer) {
		this.ntpServer = ntpServer;
	}
	
	public synchronized void setNTPServerPort(int ntpServerPort) {
		this.ntpServerPort = ntpServerPort;
	}
	
	/**
	 * Both bases change under one lock, so a reader never pairs a new base with an old one.
	 */
	private synchronized void setSyncTime(long relativeTimeBase) {
		this.systemTimeBase = System.currentTimeMillis();
		this.relativeTimeBase = relativeTimeBase;
	}
	
	@Override
	public void run() {
		while (!this.terminated.get()) {
			// Listener calls run on this thread while it holds the monitor, so a slow listener
			// delays the getters and setters.
			synchronized (this) {
				if (this.listener != null) this.listener.ntpStatusChange(NTPTimeUpdateStatusListener.NTPUpdateStatus.UPDATING);
			}

			long syncInterval;
			String ntpServer;
			int ntpServerPort;
			
			// A setter called during a round therefore takes effect only in the next round.
			synchronized (this) {
				syncInterval = this.syncInterval;
				ntpServer = this.ntpServer;
				ntpServerPort = this.ntpServerPort;
			}
			
			try {
				InetAddress host = InetAddress.getByName(ntpServer);
				TimeInfo timeInfo = this.ntpClient.getTime(host, ntpServerPort);

				timeInfo.computeDetails();
				
				// For example, at local time 1000 ms with an offset of +250 this stores 1250; at
				// local 1600, getNTPTimeMillis gives 1250 + 600 = 1850.
				this.setSyncTime(System.currentTimeMillis() + timeInfo.getOffset());
				
				boolean isSNTP = false;
				// A poll field of zero only changes the label in the log line.
				if (timeInfo.getMessage().getPoll() == 0) isSNTP = true;
				
				if (this.log.isInfoEnabled()) this.log.info("setting reference time to: " + this.simpleDate.format(new Date (this.getNTPTimeMillis())) + " / " + this.simpleDate.format(new Date (System.currentTimeMillis())) + " from [" + (isSNTP ? "S/NTP" : timeInfo.getMessage().getType()) + " " + timeInfo.getMessage().getVersion() + " " + timeInfo.getMessage().getReferenceIdString() + "]");
				
				synchronized (this) {
					if (this.listener != null) this.listener.ntpStatusChange(NTPTimeUpdateStatusListener.NTPUpdateStatus.SUCCEEDED);
				}
			} catch (UnknownHostException e) {
				log.error("could not sync time: unknown host " + ntpServer + " - " + e.getMessage());
				
				synchronized (this) {
					if (this.listener != null) this.listener.ntpStatusChange(NTPTimeUpdateStatusListener.NTPUpdateStatus.FAILED);
				}
			} catch (IOException e) {
				log.error("could not sync time with " + ntpServer + " - " + e.getMessage());
				
				synchronized (this) {
					if (this.listener != null) this.listener.ntpStatusChange(NTPTimeUpdateStatusListener.NTPUpdateStatus.FAILED);
				}
			}
			
			try {
				// An interrupt from terminate cuts this sleep short, and the loop condition then
				// ends the thread; an interrupt without terminate just starts the next round
				// early.
				Thread.sleep(syncInterval);
			} catch (InterruptedException e) {}
		}
		
		this.ntpClient.close();
	}
	
	public void terminate() {
		this.terminated.set(true);
		this.interrupt();
	}
	
	public synchronized long getNTPTimeMillis() {
		return this.relativeTimeBase + (System.currentTimeMillis() - this.systemTimeBase);
	}
}
