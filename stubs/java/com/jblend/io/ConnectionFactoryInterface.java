/*
 * Stand-in for the handset VM's API: the VM hands Connector.open to a protocol's
 * ConnectionFactoryInterface. Only the member the project calls is here.
 */
package com.jblend.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionFactoryInterface {
	Connection open(String name, int access, boolean timeouts) throws IOException;
}
