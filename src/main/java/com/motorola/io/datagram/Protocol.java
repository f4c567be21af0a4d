/*
 * Implements a UDP datagram connection on native socket calls, completing blocking steps through
 * native events. open validates the address, gets a socket id from native code, registers this
 * object as an event listener and waits on ConnectorEvent for the connection-established event.
 * receiveVendorEvent is the other half, turning each native event into a state change and a
 * notifyEvent on the matching slot. send and receive call native write or read first and wait on
 * the SEND or RECV slot only when that call returns 0, taking the result from the event's option.
 * state goes from NONE to ESTABLISHED on the native event and to CLOSED on close or a broken
 * connection; send, receive and the address queries check it first.
 */
package com.motorola.io.datagram;

import com.jblend.io.ConnectionFactoryInterface;
import com.jblend.security.Permission;
import com.jblend.security.PermissionFactory;
import com.jblend.vendor.VendorEventListener;
import com.motorola.io.ConnectorEvent;
import com.motorola.io.NetworkNativeEvent;
import com.motorola.jblend.event.NativeEventHandler;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

public class Protocol
	implements UDPDatagramConnection, ConnectionFactoryInterface, VendorEventListener {

	private static final int NONE = 0;
	private static final int ESTABLISHED = 1;
	private static final int CLOSED = 2;
	/**
	 * Milliseconds, applied only when the connection was opened with timeouts; otherwise waits
	 * pass 0, which waits without limit.
	 */
	private static final int TIMEOUT_MS = 15000;
	private static final int OPEN_TIMEOUT_MS = 60000;
	private static final int INVALID_SOCKET_ID = -1;
	/**
	 * Native events carry this code as their first element; receiveVendorEvent ignores any event
	 * without it.
	 */
	private static final int NOTIFICATION_CODE = NativeEventHandler.DATAGRAM_SIG;
	private static final Permission permission = PermissionFactory.getFactory().getPermission("javax.microedition.io.Connector.datagram");
	
	/* The destination host */
	private String host = null;

	/* The port of the destination on the host */
	private int port;

	/**
	 * Reset after the native close, so a second close skips close0.
	 */
	private int socketId = INVALID_SOCKET_ID;

	/**
	 * Holds the wait slots that receiveVendorEvent fills and open, send and receive wait on.
	 */
	private ConnectorEvent netEvent = new ConnectorEvent(NOTIFICATION_CODE);

	private boolean timeouts = false;
	// Read-only, Write_only, or Read-Write mode
	private int mode;
	private int state = NONE;

	private void ensureOpen() throws IOException{
		if (state != ESTABLISHED) {
			throw new IOException("Connection not ESTABLISED");
		}
	}

	private String intToStringIP(int ipnumber) throws IOException {
		return String.valueOf((ipnumber >> 24) & 0xff) + '.'
				+ String.valueOf((ipnumber >> 16) & 0xff) + '.'
				+ String.valueOf((ipnumber >> 8) & 0xff) + '.'
				+ String.valueOf((ipnumber >> 0) & 0xff);
	}

	private static int stringToIntIP(String ipAddr) {
		int ipnumber = 0;
		int idx = 0;
		int dotIdx = 0;
		for (int nextPart = 0; nextPart < 4; nextPart++) {
			if (nextPart == 3) {
				// The last part of IP
				dotIdx = ipAddr.length();
			} else {
				dotIdx = ipAddr.indexOf('.', idx);
			}
			ipnumber = (ipnumber << 8) + (Integer.parseInt(ipAddr.substring(idx,
					dotIdx)) & 0xff);
			idx = dotIdx + 1;
		}
		return ipnumber;
	}

	/**
	 * Resolves a host name by opening a second connection to it and reading its remote address,
	 * closing it on every path; any failure becomes an IOException. The packed result is kept in
	 * ipNumber so later sends skip the lookup.
	 */
	private void ensureIP(DatagramObject datagram) throws IOException {
		if (datagram.ipNumber == 0) {
			String ip;
			try {
				Protocol socket = (Protocol)Connector.open("datagram://"
						+ datagram.host + ":" + datagram.port);
				try {
					ip = socket.getAddress();
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				throw new IOException("Domain name is not valid "
						+ e.getMessage());
			}
			datagram.ipNumber = stringToIntIP(ip);
		}
	}
	
	/**
	 * Returns the part before the first ':', or null when that part is empty, as in ":5000".
	 */
	protected static String getAddress(String addr) throws IOException {
		int index = addr.indexOf(':');
		if (index < 0) {
			throw new IllegalArgumentException("No ':' in protocol " + addr);
		}
		return (index == 0 ? null : addr.substring(0, index));
	}

	protected static int getPort(String addr) throws IOException, NumberFormatException {
		int index = addr.indexOf(':');
		if (index < 0) {
			throw new IllegalArgumentException("No ':' in protocol " + addr);
		}
		return Integer.parseInt(addr.substring(index + 1));
	}

	/**
	 * ConnectionFactoryInterface method
	 */
	public Connection open(String name, int access, boolean timeouts)
			throws IOException {
		System.out.println("datagram: " + name);
		NetworkNativeEvent.validateAddress(name);

		if (access != Connector.READ && access != Connector.WRITE
				&& access != Connector.READ_WRITE) {
			throw new IllegalArgumentException("Invalid read/write mode");
		}
		this.timeouts = timeouts;
		this.mode = access;
		// Drops the leading "//" that validateAddress required.
		String schemaSpecific = name.substring(2);

		host = getAddress(schemaSpecific);
		port = getPort(schemaSpecific);
		// A port that does not parse throws NumberFormatException from getPort, so only a negative
		// number reaches this check.
		if (port < 0) {
			throw new IllegalArgumentException("Bad port number \"//\" "
					+ schemaSpecific);
		}

		socketId = open0(schemaSpecific, access, timeouts);
		if (socketId == INVALID_SOCKET_ID) {
			throw new ConnectionNotFoundException("Fail to create socket");
		}
		// Registered after the socket exists and before the wait, so the established event reaches
		// receiveVendorEvent, which sets state and wakes the OPEN slot.
		NativeEventHandler.addVendorEventListener(this);
		
		int result = 0;
		try {
			// A broken-connection event during the wait throws here; the socket is closed and the
			// listener removed before the exception propagates.
			result = netEvent.waitEvent(ConnectorEvent.OPEN_EVENT, (timeouts ? OPEN_TIMEOUT_MS : 0));
		} catch (IOException e) {
			close();
			throw e;
		}
		// A wait that ends without notification returns TIMEOUT, which also closes the socket.
		if (result == ConnectorEvent.TIMEOUT) {
			close();
			throw new ConnectionNotFoundException("Datagram open timeout");
		}
		return this;
	}

	/**
	 * The listener is removed even when no socket is open.
	 */
	public void close() throws IOException {
		if (socketId != INVALID_SOCKET_ID) {
			close0(socketId);
			socketId = INVALID_SOCKET_ID;
			state = CLOSED;
		}
		NativeEventHandler.removeVendorEventListener(this);
	}

	private static final native int getMaximumLength0();

	private static final native int getNominalLength0();

	public int getMaximumLength() throws IOException {
		return getMaximumLength0();
	}

	public int getNominalLength() throws IOException {
		return getNominalLength0();
	}

	/**
	 * Datagramconnection method
	 */
	public void send(Datagram datagram) throws IOException {
		ensureOpen();
		if (mode == Connector.READ) {
			throw new IOException("Send not allowed in READ mode");
		}

		DatagramObject dObject = (DatagramObject) datagram;
		int send = 0;
		// A datagram addressed to the connection's own host is passed with ip and port 0; any
		// other host is resolved to a packed IP first.
		if (dObject.host.equals(host)) {
			send = write0(socketId, 0, 0, dObject.buf, dObject.off, dObject.len);
		} else {
			ensureIP(dObject);
			send = write0(socketId, dObject.ipNumber, dObject.port, dObject.buf, dObject.off, dObject.len);
		}

		// Negative results are the NetworkNativeEvent codes; a positive result finishes the send
		// without waiting.
		if (send == NetworkNativeEvent.INVALID_PARAMETERS) {
			throw new IOException("Invalid parameter");
		}
		else if (send == NetworkNativeEvent.EOS) {
			throw new InterruptedIOException("Connection closed");
		}
		
		// Wait for the send event only when the write returned 0.
		if (send == 0) {
			// The option of WRITE_COMPLETE_EVENT is the result. A broken connection wakes this
			// wait and throws its exception.
			int result = netEvent.waitEvent(
					ConnectorEvent.SEND_EVENT, 
					(timeouts ? TIMEOUT_MS : 0)); 
			if (result == ConnectorEvent.TIMEOUT) {
				throw new InterruptedIOException("Send timed out");
			}
		}
	}

	/**
	 * Datagramconnection method
	 */
	public void receive(Datagram datagram) throws IOException {
		ensureOpen();
		if (mode == Connector.WRITE) {
			throw new IOException("Read not allowed in WRITE mode");
		}

		DatagramObject dObject = (DatagramObject) datagram;
		// len is overwritten, so it is the capacity going in and the byte count coming out.
		dObject.len = read0(socketId, dObject.buf, dObject.off, dObject.len);

		if (dObject.len == NetworkNativeEvent.INVALID_PARAMETERS) {
			throw new IOException("Invalid parameter");
		} else if (dObject.len == NetworkNativeEvent.EOS) {
			throw new InterruptedIOException("Connection closed");
		} else if (dObject.len == NetworkNativeEvent.RX_BUFFER_TOO_SMALL) {
			throw new IOException("Receive buffer too small");
		} else if (dObject.len == 0) {
			// 0 means the data is pending. The length arrives as the option of DATA_READY_EVENT. A
			// broken connection instead throws its exception.
			dObject.len = netEvent.waitEvent(
					ConnectorEvent.RECV_EVENT,
					(timeouts ? TIMEOUT_MS : 0)); 
            if (dObject.len == ConnectorEvent.TIMEOUT) {
    			throw new InterruptedIOException("Receive time out");
            }
		}
		
		// The sender is read after the data on either path and stored in packed, dotted and port
		// form; since ipNumber is then nonzero, sending this datagram back needs no lookup.
		dObject.ipNumber = getFromIp0(socketId);
		dObject.port = getFromPort0(socketId);
		dObject.host = intToStringIP(dObject.ipNumber);
	}

	/**
	 * Datagramconnection method
	 */
	public Datagram newDatagram(int size) throws IOException {
		return newDatagram(new byte[size], size);
	}

	/**
	 * Datagramconnection method
	 */
	public Datagram newDatagram(byte[] buf, int size) throws IOException {
		if (size < 0) {
			throw new IllegalArgumentException("negative size");
		}
		ensureOpen();
		
		DatagramObject datagram = new DatagramObject(buf, size);
		// The new datagram is addressed to the connection's host, with ipNumber 0 deferring
		// resolution until send.
		if (host != null) {
			datagram.host = host;
			datagram.port = port;
			datagram.ipNumber = 0;
		}
		return datagram;
	}

	/**
	 * Datagramconnection method
	 */
	public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException {
		if (size < 0) {
			throw new IllegalArgumentException("negative size");
		}
		// Unlike the overload above, this one does not require an established connection.
		DatagramObject datagram = new DatagramObject(buf, size);
        datagram.setAddress(addr);		
		return datagram;
	}

	/**
	 * Datagramconnection method
	 */
	public Datagram newDatagram(int size, String addr) throws IOException {
		if (size < 0) {
			throw new IllegalArgumentException("negative size");
		}
		return newDatagram(new byte[size], size, addr);
	}

	/**
	 * Datagramconnection method
	 */
	public String getLocalAddress() throws IOException {
		ensureOpen();
		return getLocalIp0(socketId);
	}

	/**
	 * Datagramconnection method
	 */
	public int getLocalPort() throws IOException {
		ensureOpen();
		return getLocalPort0(socketId);
	}

	/**
	 * VendorEventListener method
	 */
	public void receiveVendorEvent(int[] param, int length) {
		// param[0] is the notification code, param[1] the NetworkNativeEvent kind and param[2] the
		// option handed to the waiter.
		if (length < 2 || param[0] != NOTIFICATION_CODE) {
			return;
		}
		IOException ex = null;
		switch (param[1]) {
		case NetworkNativeEvent.CONNECTION_ESTABLISHED_EVENT:
			// state is set before notifying, so the woken open and any call after it see
			// ESTABLISHED.
			state = ESTABLISHED;
			netEvent.notifyEvent(ConnectorEvent.OPEN_EVENT, param[2], null);
			break;
			
		case NetworkNativeEvent.CONNECTION_BROKEN_EVENT:
			switch (param[2]) {
			case NetworkNativeEvent.PROXY_CREATE_FAILED:
				ex = new IOException("Proxy create fail");
				break;
			case NetworkNativeEvent.PROXY_SET_ATTRIBUTE_FAILED:
				ex = new IOException("Proxy set attributes fail");
				break;
			case NetworkNativeEvent.PROXY_ACTIVATE_FAILED:
				ex = new IOException("Proxy activate fail");
				break;
			case NetworkNativeEvent.PROXY_INACTIVE:
				ex = new IOException("Proxy inactivate");
				break;
			default:
				ex = new IOException("Connection broken");
				break;
			}
			// Sent as ASYNC_EVENT so it wakes every waiting slot with the reason's exception.
			state = CLOSED;
			netEvent.notifyEvent(ConnectorEvent.ASYNC_EVENT, param[2], ex);
			break;
		case NetworkNativeEvent.DATA_READY_EVENT:
			// For DATA_READY the option is the received length, and for WRITE_COMPLETE the send
			// result; receive and send return these from their waits.
			netEvent.notifyEvent(ConnectorEvent.RECV_EVENT, param[2], null);
			break;
		case NetworkNativeEvent.WRITE_COMPLETE_EVENT:
			netEvent.notifyEvent(ConnectorEvent.SEND_EVENT, param[2], null);
			break;
		// SSL alerts and unknown kinds wake no one.
		case NetworkNativeEvent.SSL_ALERT_EVENT:
			break;
		default:
			break;
		}
	}

	/**
	 * Gives "localHost" for a connection opened without a host, otherwise the native remote
	 * address, which ensureIP parses as a dotted quad.
	 */
	public String getAddress() throws IOException {
		ensureOpen();
		if (host == null) {
			return "localHost";
		}
		return getRemoteIp0(socketId);
	}

	private final native int open0(String name, int mode, boolean timeouts);

	private final native String getRemoteIp0(int sid);	
	
	private final native int write0(int sid, int ipNumber, int port, byte[] buf, int off, int len);

	private final native int read0(int sid, byte[] buf, int off, int len);

	private final native int getFromIp0(int sid);

	private final native int getFromPort0(int sid);

	private final native void close0(int sid);	
	
	private final native String getLocalIp0(int sid);
	
	private final native int getLocalPort0(int sid);

}
