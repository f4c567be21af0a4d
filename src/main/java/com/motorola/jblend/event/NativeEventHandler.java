/*
 * Fans platform vendor events out to registered listeners. Loading the class creates the single
 * instance, and the static block registers it with VendorEventReceiver. Each event then reaches
 * receiveVendorEvent, which passes the same array and argument to every listener in registration
 * order. The static add and remove methods share that instance's Vector.
 */
package com.motorola.jblend.event;

import com.jblend.vendor.VendorEventListener;
import com.jblend.vendor.VendorEventReceiver;

import java.util.Enumeration;
import java.util.Vector;

public final class NativeEventHandler implements VendorEventListener {

	// Signatures
	public static final int FILECONNECTION_SIG	= 0x46494c45;	// FILE
	public static final int SERIALPORT_SIG		= 0x434f4d4d;	// COMM
	public static final int SOCKET_SIG			= 0x534f434b;	// SOCK
	public static final int DATAGRAM_SIG		= 0x55445020;	// UDP
	public static final int SSL_SIG				= 0x53534c20;	// SSL
	
	Vector listeners = new Vector();
	/**
	 * Must be initialized before the static block below uses it; static initializers run in
	 * textual order.
	 */
	static final NativeEventHandler instance = new NativeEventHandler();
	
	//--------------------------------------------------------------------------
	// Constructors
    //--------------------------------------------------------------------------

	static {
		VendorEventReceiver.setVendorEventListener(instance);
	}
	
	private NativeEventHandler() {
	}
	
	//--------------------------------------------------------------------------
	// VendorEventListener Methods
    //--------------------------------------------------------------------------
	
	public void receiveVendorEvent(int[] event, int arg) {
		Enumeration listeners = NativeEventHandler.instance.listeners.elements();
		while (listeners.hasMoreElements()) {
			((VendorEventListener)listeners.nextElement()).receiveVendorEvent(event, arg);
		}
	}
	
	public static void addVendorEventListener(VendorEventListener listener) {
		// Duplicates are not checked, so a listener added twice receives each event twice.
		NativeEventHandler.instance.listeners.addElement(listener);
	}
	
	public static void removeVendorEventListener(VendorEventListener listener) {
		// Removes only the first entry equal to the listener; a listener not in the list is
		// ignored.
		NativeEventHandler.instance.listeners.removeElement(listener);
	}
}
