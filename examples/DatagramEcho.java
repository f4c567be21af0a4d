/*
 * Runs a UDP echo over datagram connections opened through Connector. In listen mode it loops
 * forever: it reads one UTF string per datagram, prints it with the sender's address, and sends it
 * back upper-cased in the same datagram. In send mode it sends each remaining argument as a UTF
 * string and waits for one reply before sending the next. Any other arguments print usage and exit
 * with status 2.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

/**
 * "listen PORT" echoes each text received back upper-cased to its sender; "send HOST:PORT TEXT..."
 * sends each text and prints the reply.
 */
public class DatagramEcho {

	public static void main(String[] args) throws IOException {
		if (args.length >= 2 && args[0].equals("listen")) {
			UDPDatagramConnection conn = (UDPDatagramConnection) Connector.open("datagram://:" + args[1]);
			System.out.println("listening on " + conn.getLocalAddress() + ":" + conn.getLocalPort()
					+ ", maximum length " + conn.getMaximumLength());
			while (true) {
				// A fresh datagram of the maximum length each round, so a payload of any size the
				// connection allows fits.
				Datagram dg = conn.newDatagram(conn.getMaximumLength());
				conn.receive(dg);
				String text = dg.readUTF();
				System.out.println(dg.getAddress() + ": " + text);
				// reset empties the payload but keeps the sender's address, so the send goes back
				// to that sender.
				dg.reset();
				dg.writeUTF(text.toUpperCase());
				conn.send(dg);
			}
		} else if (args.length >= 3 && args[0].equals("send")) {
			UDPDatagramConnection conn = (UDPDatagramConnection) Connector.open("datagram://" + args[1]);
			for (int i = 2; i < args.length; i++) {
				Datagram dg = conn.newDatagram(conn.getNominalLength());
				dg.writeUTF(args[i]);
				conn.send(dg);
				Datagram reply = conn.newDatagram(conn.getNominalLength());
				conn.receive(reply);
				System.out.println("reply from " + reply.getAddress() + ": " + reply.readUTF());
			}
			conn.close();
		} else {
			System.err.println("usage: DatagramEcho listen PORT | send HOST:PORT TEXT...");
			System.exit(2);
		}
	}
}
