/*
 * Stand-in for the handset VM's connector table. Connector.open loads this class when no other
 * connector is registered: it hands "scheme:rest" to com.motorola.io.<scheme>.Protocol, and loads
 * the native library (stubs/native) that on the handset is part of the VM.
 */
package org.microemu.microedition.io;

import com.jblend.io.ConnectionFactoryInterface;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public class ConnectorImpl extends ConnectorAdapter {

	static {
		System.loadLibrary("datagram");
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		int colon = name.indexOf(':');
		ConnectionFactoryInterface factory;
		try {
			factory = (ConnectionFactoryInterface) Class.forName(
					"com.motorola.io." + name.substring(0, colon) + ".Protocol").newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConnectionNotFoundException("No protocol for " + name);
		}
		return factory.open(name.substring(colon + 1), mode, timeouts);
	}
}
