/*
 * Stand-in for the handset VM's API: hands out permissions by name. It adds no check.
 */
package com.jblend.security;

public class PermissionFactory {
	private static final PermissionFactory factory = new PermissionFactory();

	public static PermissionFactory getFactory() {
		return factory;
	}

	public Permission getPermission(String name) {
		return new Permission(name);
	}
}
