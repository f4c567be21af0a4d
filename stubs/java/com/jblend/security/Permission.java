/*
 * Stand-in for the handset VM's API: a named permission. It holds its name and checks nothing.
 */
package com.jblend.security;

public class Permission {
	final String name;

	Permission(String name) {
		this.name = name;
	}
}
