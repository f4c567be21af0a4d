/*
 * Stand-in for the handset's native socket layer: stubs/native/datagram.c forwards each native
 * method of com.motorola.io.datagram.Protocol here. The work is done on the JDK's UDP sockets,
 * and results are confirmed through native events, as on the handset.
 */
package com.jblend.vendor;

import com.motorola.io.NetworkNativeEvent;
import com.motorola.jblend.event.NativeEventHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.Hashtable;
import java.util.Vector;

public final class NativeDatagramSockets extends Thread {
	/** The largest UDP payload over IPv4. */
	private static final int MAXIMUM_LENGTH = 65507;
	/** A UDP payload that fits one Ethernet frame. */
	private static final int NOMINAL_LENGTH = 1472;

	private static final Hashtable<Integer, NativeDatagramSockets> sockets = new Hashtable<Integer, NativeDatagramSockets>();
	private static int nextId = 0;

	private final DatagramSocket socket;
	/** The peer of a client socket; null for a server socket. */
	private final InetSocketAddress peer;
	/** Datagrams that arrived while no read was pending. */
	private final Vector<DatagramPacket> arrived = new Vector<DatagramPacket>();
	/** The datagram last handed over. */
	private DatagramPacket from;
	/** The pending read: the thread that made it, and the buffer the next datagram goes to. */
	private Thread reader;
	private byte[] readBuf;
	private int readOff;
	private int readLen;

	private NativeDatagramSockets(DatagramSocket socket, InetSocketAddress peer) {
		super("datagram arrival");
		this.socket = socket;
		this.peer = peer;
		setDaemon(true);
	}

	private static void event(int code, int option, Thread waiter) {
		VendorEventReceiver.deliver(new int[] { NativeEventHandler.DATAGRAM_SIG, code, option }, waiter);
	}

	/** Copies packet into buf at off, at most len bytes, and returns the count. */
	private int handOver(DatagramPacket packet, byte[] buf, int off, int len) {
		int length = Math.min(packet.getLength(), len);
		System.arraycopy(packet.getData(), packet.getOffset(), buf, off, length);
		from = packet;
		return length;
	}

	public void run() {
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[MAXIMUM_LENGTH], MAXIMUM_LENGTH);
				socket.receive(packet);
				synchronized (this) {
					if (reader == null) {
						arrived.addElement(packet);
					} else {
						event(NetworkNativeEvent.DATA_READY_EVENT, handOver(packet, readBuf, readOff, readLen), reader);
						reader = null;
					}
				}
			}
		} catch (IOException closed) {
			// close0 closed the socket; a pending read is dropped without an event.
		}
	}

	/** name is "host:port" for a client or ":port" for a server. */
	public static int open0(String name, int mode, boolean timeouts) {
		NativeDatagramSockets s;
		try {
			int colon = name.indexOf(':');
			int port = Integer.parseInt(name.substring(colon + 1));
			InetSocketAddress peer = (colon == 0) ? null
					: new InetSocketAddress(InetAddress.getByName(name.substring(0, colon)), port);
			// An IPv4 socket on every local address: a server's on its port, a client's on a free one.
			DatagramSocket socket = DatagramChannel.open(StandardProtocolFamily.INET).socket();
			try {
				socket.bind(new InetSocketAddress(peer == null ? port : 0));
			} catch (IOException taken) {
				socket.close();
				throw taken;
			}
			s = new NativeDatagramSockets(socket, peer);
		} catch (IOException e) {
			return NetworkNativeEvent.INVALID_SOCKET_ID;
		}
		int sid;
		synchronized (sockets) {
			sid = nextId++;
			sockets.put(sid, s);
		}
		s.start();
		event(NetworkNativeEvent.CONNECTION_ESTABLISHED_EVENT, 0, Thread.currentThread());
		return sid;
	}

	/** ipNumber 0 sends to the peer; any other value is an IPv4 address, sent to with port. */
	public static int write0(int sid, int ipNumber, int port, byte[] buf, int off, int len) {
		NativeDatagramSockets s = sockets.get(sid);
		InetSocketAddress to = (s == null) ? null : s.peer;
		if (s == null || ipNumber == 0 && to == null) {
			return NetworkNativeEvent.INVALID_PARAMETERS;
		}
		try {
			if (ipNumber != 0) {
				byte[] ip = { (byte) (ipNumber >> 24), (byte) (ipNumber >> 16), (byte) (ipNumber >> 8), (byte) ipNumber };
				to = new InetSocketAddress(InetAddress.getByAddress(ip), port);
			}
			s.socket.send(new DatagramPacket(buf, off, len, to));
		} catch (Exception e) {
			return NetworkNativeEvent.EOS;
		}
		event(NetworkNativeEvent.WRITE_COMPLETE_EVENT, len, Thread.currentThread());
		return 0;
	}

	/**
	 * Returns the length of a datagram already there, or 0 when the next one to arrive goes to buf
	 * and is announced by DATA_READY_EVENT.
	 */
	public static int read0(int sid, byte[] buf, int off, int len) {
		NativeDatagramSockets s = sockets.get(sid);
		if (s == null) {
			return NetworkNativeEvent.INVALID_PARAMETERS;
		}
		synchronized (s) {
			if (s.arrived.isEmpty()) {
				s.reader = Thread.currentThread();
				s.readBuf = buf;
				s.readOff = off;
				s.readLen = len;
				return 0;
			}
			DatagramPacket packet = s.arrived.remove(0);
			if (packet.getLength() > len) {
				return NetworkNativeEvent.RX_BUFFER_TOO_SMALL;
			}
			return s.handOver(packet, buf, off, len);
		}
	}

	/** The sender of the datagram last handed over, packed as Protocol packs an IPv4 address. */
	public static int getFromIp0(int sid) {
		int ip = 0;
		for (byte b : sockets.get(sid).from.getAddress().getAddress()) {
			ip = (ip << 8) + (b & 0xFF);
		}
		return ip;
	}

	public static int getFromPort0(int sid) {
		return sockets.get(sid).from.getPort();
	}

	public static String getRemoteIp0(int sid) {
		return sockets.get(sid).peer.getAddress().getHostAddress();
	}

	public static String getLocalIp0(int sid) {
		return sockets.get(sid).socket.getLocalAddress().getHostAddress();
	}

	public static int getLocalPort0(int sid) {
		return sockets.get(sid).socket.getLocalPort();
	}

	public static void close0(int sid) {
		NativeDatagramSockets s = sockets.remove(sid);
		if (s != null) {
			s.socket.close();
			try {
				// The port is released once the arrival thread has left its receive.
				s.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static int getMaximumLength0() {
		return MAXIMUM_LENGTH;
	}

	public static int getNominalLength0() {
		return NOMINAL_LENGTH;
	}
}
