/*
 * Holds the codes shared with native networking (event kinds, reasons for a broken connection, and
 * negative results of native calls) and checks the syntax of a connection address before it is
 * opened.
 */
package com.motorola.io;

public class NetworkNativeEvent {
    /**
     * Event kinds, delivered as the second element of a native event.
     */
    public static final int CONNECTION_ESTABLISHED_EVENT         = 0;
    public static final int CONNECTION_BROKEN_EVENT              = 1;
    public static final int WRITE_COMPLETE_EVENT                 = 2;
    public static final int DATA_READY_EVENT                     = 3;
    public static final int SSL_ALERT_EVENT                      = 4;

    /**
     * Reasons carried as the option of CONNECTION_BROKEN_EVENT.
     */
    public static final int PROXY_CREATE_FAILED                  = 0;
    public static final int PROXY_SET_ATTRIBUTE_FAILED           = 1;
    public static final int PROXY_ACTIVATE_FAILED                = 2;
    public static final int PROXY_INACTIVE                       = 3;

    public static final int SECURE_SESSION_OPEN_FAILED           = 4;
    public static final int SECURE_SESSION_NO_MEMORY             = 5;
    public static final int SECURE_SESSION_BROKEN                = 6;
    public static final int RAW_SOCKET_BROKEN                    = 7;

    /**
     * Negative results of native read and write calls, kept apart from byte counts; EOS and the
     * two invalid ids share the value -1.
     */
    public static final int EOS                                  = -1;
    public static final int INVALID_PARAMETERS                   = -2;
    public static final int RX_BUFFER_TOO_SMALL                  = -3;
    public static final int INVALID_SOCKET_ID                    = -1;
    public static final int INVALID_SESSION_ID                   = -1;

    /**
     * Returns normally for a valid address and throws IllegalArgumentException otherwise; a string
     * shorter than two characters fails at charAt instead.
     */
    public static void validateAddress(String addr) {
	    /**
	     * The address must begin with '//' and contain no blanks.
	     * A '#' may only be the last character, a '?' may only end
	     * the part before any '#', and no '/' may appear before them.
	     */
	    int addrlen = addr.length();
	    int addrlimit = addrlen;
	    int limit = addrlen;
	    int ix;

	    // check for initial '//' in network target
	    ix = 0;
	    if (addr.charAt(ix) != '/' || addr.charAt(ix + 1) != '/')
	        throw new IllegalArgumentException("Missing \"//\" in " + addr);

	    // disallow blanks in network target
	    ix = addr.indexOf(' ');
	    if (ix != -1)
	        throw new IllegalArgumentException("Space character in address");

	    // A '#' must be the last character, and it also ends the range searched for '?'. For
	    // "//host:80#" the '#' at 9 sets limit to 9, and 10 is not below length 10, so it passes.
	    int temp = addr.indexOf('#', 2);
	    if (temp != -1) {
	        limit = temp;
	        addrlimit = temp;

	        if (++temp < addrlen)
	            throw new IllegalArgumentException("Malformed address");
	    }

	    // A '?' before any '#' must sit directly before it or at the end; for "//h?x" the '?' at 3
	    // leaves 4 below 5, which throws. Afterwards '/' is only checked up to the '?'.
	    temp = addr.indexOf('?', 2);
	    if (temp != -1 && temp < limit) {
	        addrlimit = temp;

	        if (++temp < limit)
	            throw new IllegalArgumentException("Malformed address");
	    }

	    // The search starts at 2 to skip the leading "//", so any later '/' before the query or
	    // fragment, as in "//host/path", is rejected.
	    temp = addr.indexOf('/', 2);
	    if (temp != -1 && temp < addrlimit)
	        throw new IllegalArgumentException("Malformed address");


	    return;
	}
}
