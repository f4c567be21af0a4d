/*
 * Stand-in for the handset VM's API: receives the handset's native events.
 */
package com.jblend.vendor;

public interface VendorEventListener {
	void receiveVendorEvent(int[] event, int length);
}
