/*
 * Stand-in for the handset VM's API and its native event delivery: keeps the one listener that
 * the VM hands native events to, and hands each event over as the VM would.
 */
package com.jblend.vendor;

public class VendorEventReceiver {
	static VendorEventListener listener;

	public static void setVendorEventListener(VendorEventListener l) {
		listener = l;
	}

	/**
	 * Hands event to the listener from a thread of its own, once waiter waits: the VM runs native
	 * events only while its Java threads block.
	 */
	public static void deliver(final int[] event, final Thread waiter) {
		Thread thread = new Thread("native event") {
			public void run() {
				Thread.State state;
				while ((state = waiter.getState()) != Thread.State.WAITING
						&& state != Thread.State.TIMED_WAITING && state != Thread.State.TERMINATED) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return;
					}
				}
				listener.receiveVendorEvent(event, event.length);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
