/*
 * Stand-in for the handset VM's API: keeps the one listener that the VM hands native events to.
 */
package com.jblend.vendor;

public class VendorEventReceiver {
	static VendorEventListener listener;

	public static void setVendorEventListener(VendorEventListener l) {
		listener = l;
	}
}
