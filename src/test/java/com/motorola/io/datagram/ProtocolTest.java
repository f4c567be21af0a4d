/*
 * Drives the datagram Protocol end to end through Connector.open over loopback. Before each test a
 * server is bound to a system-chosen port, and a client is addressed to it. The tests cover
 * sending and receiving, replying to a sender, refused modes and ports, connection details, and
 * closing. They also check that a broken-connection event reaching a waiting receive becomes an
 * IOException.
 */
package com.motorola.io.datagram;

import static org.junit.Assert.*;

import com.jblend.vendor.VendorEventReceiver;
import com.motorola.io.NetworkNativeEvent;
import com.motorola.jblend.event.NativeEventHandler;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolTest {

	private UDPDatagramConnection server;
	private UDPDatagramConnection client;

	private static UDPDatagramConnection open(String name, int mode) throws IOException {
		// The last argument asks for timeouts; mode is one of Connector.READ, WRITE or READ_WRITE.
		return (UDPDatagramConnection) Connector.open(name, mode, true);
	}

	private static void send(UDPDatagramConnection conn, Datagram dg, String text) throws IOException {
		dg.writeUTF(text);
		conn.send(dg);
	}

	private String receive() throws IOException {
		Datagram dg = server.newDatagram(100);
		server.receive(dg);
		assertEquals("127.0.0.1:" + client.getLocalPort(), dg.getAddress());
		return dg.readUTF();
	}

	@Before
	public void openBoth() throws IOException {
		// Port 0 lets the system pick a free port, which the client then reads back through
		// getLocalPort.
		server = open("datagram://:0", Connector.READ_WRITE);
		client = open("datagram://127.0.0.1:" + server.getLocalPort(), Connector.READ_WRITE);
	}

	@After
	public void closeBoth() throws IOException {
		server.close();
		client.close();
	}

	@Test
	public void openRefusesABadModeAndATakenPort() throws IOException {
		try {
			// 7 is not a Connector mode, so open throws IllegalArgumentException before any socket
			// is made.
			open("datagram://127.0.0.1:9", 7);
			fail("bad mode");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The server already holds this port, so binding a second server to it fails as
			// ConnectionNotFoundException.
			open("datagram://:" + server.getLocalPort(), Connector.READ);
			fail("port taken");
		} catch (ConnectionNotFoundException expected) {
		}
	}

	@Test
	public void sendAndReceive() throws Exception {
		send(client, client.newDatagram(100), "there");
		// The pause lets the datagram arrive before receive is called, covering the case of a
		// datagram already waiting.
		Thread.sleep(300);
		assertEquals("there", receive());

		// This sender waits 200 ms so that receive starts first and must block until the datagram
		// arrives.
		Thread sender = new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
					send(client, client.newDatagram(100), "later");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		sender.start();
		assertEquals("later", receive());
		// Only one thread at a time waits on a connection's send.
		sender.join();

		send(client, client.newDatagram(100), "too long");
		Thread.sleep(300);
		try {
			// A 2-byte datagram cannot hold the encoded "too long", so receive fails with this
			// message.
			server.receive(server.newDatagram(2));
			fail("buffer too small");
		} catch (IOException expected) {
			assertEquals("Receive buffer too small", expected.getMessage());
		}

		// The reply goes back to the sender of the received datagram.
		send(client, client.newDatagram(100), "ask");
		Datagram dg = server.newDatagram(100);
		server.receive(dg);
		// reset empties the received payload but keeps its sender, so the reply goes to the
		// client.
		dg.reset();
		send(server, dg, "reply");
		Datagram reply = client.newDatagram(100);
		client.receive(reply);
		assertEquals("reply", reply.readUTF());
	}

	@Test
	public void readAndWriteOnlyConnectionsRefuse() throws IOException {
		// Port 9 is only a target address; neither connection is expected to get as far as the
		// network.
		UDPDatagramConnection read = open("datagram://127.0.0.1:9", Connector.READ);
		UDPDatagramConnection write = open("datagram://127.0.0.1:9", Connector.WRITE);
		try {
			read.send(read.newDatagram(1));
			fail("send on READ");
		} catch (IOException expected) {
		}
		try {
			write.receive(write.newDatagram(1));
			fail("receive on WRITE");
		} catch (IOException expected) {
		}
		read.close();
		write.close();
	}

	@Test
	public void sendToAnotherAddressResolvesIt() throws IOException {
		// A datagram made with an address goes there instead of to the connection's own peer; the
		// client sees the server's port as the sender.
		send(server, server.newDatagram(100, "datagram://127.0.0.1:" + client.getLocalPort()), "elsewhere");
		Datagram dg = client.newDatagram(100);
		client.receive(dg);
		assertEquals("elsewhere", dg.readUTF());
		assertEquals("127.0.0.1:" + server.getLocalPort(), dg.getAddress());
	}

	@Test
	public void connectionTellsAboutItself() throws IOException {
		// The client socket is bound to every local address, which is reported as 0.0.0.0.
		assertEquals("0.0.0.0", client.getLocalAddress());
		assertTrue(client.getLocalPort() > 0);
		assertEquals("127.0.0.1", ((Protocol) client).getAddress());
		// A server has no remote host, so its address reads localHost.
		assertEquals("localHost", ((Protocol) server).getAddress());
		// 65507 is the largest UDP payload over IPv4, and 1472 is a payload that fits one Ethernet
		// frame.
		assertEquals(65507, client.getMaximumLength());
		assertEquals(1472, client.getNominalLength());
	}

	@Test
	public void closeReleasesTheSocket() throws IOException {
		int port = server.getLocalPort();
		server.close();
		// A second close is accepted, but a closed connection throws on getLocalPort.
		server.close();
		try {
			server.getLocalPort();
			fail("closed");
		} catch (IOException expected) {
		}
		// Reopening on the same port shows that close released it; closeBoth then closes this new
		// server.
		server = open("datagram://:" + port, Connector.READ_WRITE);
	}

	@Test
	public void brokenConnectionWakesTheWaitingReceive() throws IOException {
		int[] reasons = { NetworkNativeEvent.PROXY_INACTIVE, NetworkNativeEvent.RAW_SOCKET_BROKEN };
		String[] messages = { "Proxy inactivate", "Connection broken" };
		for (int i = 0; i < reasons.length; i++) {
			// A fresh server each round, so each reason is tested on a connection not yet broken.
			server.close();
			server = open("datagram://:0", Connector.READ_WRITE);
			// The event is handed over once this thread blocks, which happens in the receive
			// below.
			VendorEventReceiver.deliver(new int[] { NativeEventHandler.DATAGRAM_SIG,
					NetworkNativeEvent.CONNECTION_BROKEN_EVENT, reasons[i] }, Thread.currentThread());
			try {
				server.receive(new DatagramObject(new byte[10], 10));
				fail("broken");
			} catch (IOException expected) {
				assertEquals(messages[i], expected.getMessage());
			}
		}
	}
}
