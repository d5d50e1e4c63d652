/*
 * Callback reporting the state of each NTPTime sync round.
 */
package org.valrezo.lib.system.net.ntp;

public interface NTPTimeUpdateStatusListener {
	public enum NTPUpdateStatus {UPDATING, FAILED, SUCCEEDED};
	public void ntpStatusChange(NTPUpdateStatus status);
}
