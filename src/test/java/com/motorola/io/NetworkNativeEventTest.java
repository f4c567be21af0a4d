/*
 * Checks that validateAddress accepts //host:port (host optional) with an empty ? or # suffix, and
 * throws IllegalArgumentException for a missing //, a space, text after ? or #, or a path.
 */
package com.motorola.io;

import static org.junit.Assert.fail;

import org.junit.Test;

public class NetworkNativeEventTest {

	@Test
	public void validateAddressAcceptsAndRefusesTheFormsOfItsComments() {
		String[] accepted = { "//host:1234", "//:5000", "//h:1#", "//h:1?", "//h:1?#" };
		for (String addr : accepted) {
			NetworkNativeEvent.validateAddress(addr);
		}
		String[] refused = { "host:1", "/h:1", "//h :1", "//h:1#x", "//h:1?x", "//a/b" };
		for (String addr : refused) {
			try {
				NetworkNativeEvent.validateAddress(addr);
				fail(addr);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
