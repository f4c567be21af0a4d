/*
 * A datagram whose payload is a window of a caller's byte array, read and written through a single
 * cursor in the big-endian DataInput and DataOutput layouts. Reads walk from off up to off+len and
 * return -1 or throw EOFException once the cursor reaches len. Writes store at off+pointer and set
 * len to the cursor, so reading and writing share one position. The host, port and ipNumber fields
 * hold the peer, with ipNumber 0 meaning the numeric address has not been resolved yet.
 */
package com.motorola.io.datagram;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.io.Datagram;

public class DatagramObject implements Datagram {

	/**
	 * Held by reference, not copied; getData returns the same array.
	 */
	byte[] buf;

	int off = 0;

	int len;

	/**
	 * 0 marks an unresolved address; receive fills it from the sender and both setAddress methods
	 * reset it.
	 */
	int ipNumber = 0;

	String host;

	int port;

	/**
	 * Cursor relative to off; reset and the read and write methods move it, setData leaves it
	 * alone.
	 */
	private int pointer = 0;

	public DatagramObject(byte[] buf, int len) {
		setData(buf, 0, len);
	}

	public String getAddress() {
		return host + ":" + port;
	}

	public byte[] getData() {
		return buf;
	}

	public int getOffset() {
		return off;
	}

	public int getLength() {
		return len;
	}

	public void setAddress(String addr) throws IOException {
		if (addr == null)
			throw new IllegalArgumentException("Invalid address");

		ipNumber = 0;

		int start = 0;
		if (addr.startsWith("datagram://"))
			start += 11;

		int colon = addr.indexOf(':', start);

		if (colon < 0) {
			// it must be host name only
			host = addr.substring(start);
			return;
		}

		host = (colon == start) ? null : addr.substring(start, colon);

		try {
			port = Integer.parseInt(addr.substring(colon + 1));
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid port in " + addr);
		}
	}

	public void setAddress(Datagram reference) {
		DatagramObject ref = (DatagramObject) reference;
		host = ref.host;
		port = ref.port;
		ipNumber = 0;
	}

	public void setData(byte[] buf, int offset, int length) {
		// Rejects a window that runs past the array, and an offset equal to the array length
		// unless it is 0. For an 8-byte array, offset 4 and length 5 fail because 9 > 8.
		if (length < 0 || offset < 0
				|| (buf == null) || (offset > 0) && (offset == buf.length)
				|| (length > buf.length) || (length + offset > buf.length))
			throw new IllegalArgumentException("Invalid parameters");

		this.buf = buf;
		this.off = offset;
		this.len = length;
	}

	public void setLength(int length) {
		setData(buf, off, length);
	}

	/**
	 * Rewinds the cursor and empties the window at the start of the array; the array itself is
	 * kept.
	 */
	public void reset() {
		pointer = 0;
		off = 0;
		len = 0;
	}

	public final int read() throws IOException {
		if (pointer >= len)
			return -1;
		// Masks to 0..255 so a byte of 0xFF is not mistaken for the -1 end marker.
		return buf[off + pointer++] & 0xFF;
	}

	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public final void readFully(byte[] b, int offset, int length) throws IOException {
		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}
		int ch;
		int i = 0;
		while (i < length) {
			if ((ch = this.read()) < 0) {
				throw new EOFException();
			}
			b[offset + i++] = (byte) ch;
		}
	}

	public final int skipBytes(int n) throws IOException {
		int total = 0;

		if (n < 0) {
			throw new IOException(" Invalid parameter n: " + n);
		}

		// Skips at most the unread bytes: with len 10, pointer 7 and n 5, it skips 3.
		total = Math.min(n, len - pointer);
		pointer += total;
		return total;
	}

	public final boolean readBoolean() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (ch != 0);
	}

	public final byte readByte() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (byte) (ch);
	}

	public final int readUnsignedByte() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return ch;
	}

	public final short readShort() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		// The OR of the two results is negative only when one of them was -1, so one test covers
		// both.
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (short) ((ch1 << 8) + ch2);
	}

	public final int readUnsignedShort() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (ch1 << 8) + ch2;
	}

	public final char readChar() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (char) ((ch1 << 8) + ch2);
	}

	public final int readInt() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		int ch3 = this.read();
		int ch4 = this.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
	}

	public final long readLong() throws IOException {
		// The left readInt runs first, giving big-endian order; the low word is masked so its sign
		// bit does not subtract from the high word.
		return ((long) (readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * A line ends at \n, \r or \r\n. Returns null when no byte is left.
	 */
	public final String readLine() throws IOException {
		// Each byte maps straight to a char, so only ISO-8859-1 text reads back unchanged.
		int ch = read();
		if (ch < 0)
			return null;
		StringBuffer line = new StringBuffer();
		while (ch >= 0 && ch != '\n') {
			if (ch == '\r') {
				// A byte other than \n after \r belongs to the next line.
				if ((ch = read()) >= 0 && ch != '\n')
					pointer--;
				break;
			}
			line.append((char) ch);
			ch = read();
		}
		return line.toString();
	}

	public final String readUTF() throws IOException {
		// Reads the 2-byte length and modified UTF-8 through this object's own DataInput methods.
		return DataInputStream.readUTF(this);
	}

	/**
	 * Bounded by the whole array rather than by len, and leaves len equal to the bytes written
	 * from off, e.g. 3 after three writes from a reset datagram.
	 */
	public final void write(int b) throws IOException {
		if (off + pointer >= buf.length) {
			throw new IndexOutOfBoundsException();
		}
		buf[off + pointer++] = (byte) b;
		len = pointer;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * The sum test below zero catches int overflow of offset + length.
	 */
	public final void write(byte[] b, int offset, int length) throws IOException {
		int i;
		if (b == null) {
			throw new NullPointerException();
		} else if ((offset < 0) || (offset > b.length) || (length < 0)
				|| ((offset + length) > b.length) || ((offset + length) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (length == 0) {
			return;
		}
		for (i = 0; i < length; i++) {
			write(b[offset + i]);
		}
	}

	public void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException {
		write(v);
	}

	public void writeShort(int v) throws IOException {
		write((v >>> 8) & 0xFF);
		write((v >>> 0) & 0xFF);
	}

	public void writeChar(int v) throws IOException {
		write((v >>> 8) & 0xFF);
		write((v >>> 0) & 0xFF);
	}

	public void writeInt(int v) throws IOException {
		write((v >>> 24) & 0xFF);
		write((v >>> 16) & 0xFF);
		write((v >>> 8) & 0xFF);
		write((v >>> 0) & 0xFF);
	}

	public void writeLong(long v) throws IOException {
		write((int) (v >>> 56) & 0xFF);
		write((int) (v >>> 48) & 0xFF);
		write((int) (v >>> 40) & 0xFF);
		write((int) (v >>> 32) & 0xFF);
		write((int) (v >>> 24) & 0xFF);
		write((int) (v >>> 16) & 0xFF);
		write((int) (v >>> 8) & 0xFF);
		write((int) (v >>> 0) & 0xFF);
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Writes the low byte of each char.
	 */
	public void writeBytes(String s) throws IOException {
		int strlen = s.length();
		for (int i = 0; i < strlen; i++) {
			write(s.charAt(i) & 0xFF);
		}
	}

	public void writeChars(String s) throws IOException {
		int strlen = s.length();
		int i;
		int v;
		for (i = 0; i < strlen; i++) {
			v = s.charAt(i);
			write((v >>> 8) & 0xFF);
			write((v >>> 0) & 0xFF);
		}
	}

	/**
	 * Writes modified UTF-8: char 0 takes two bytes (0xC0 0x80) and each char is encoded alone, so
	 * a surrogate pair takes six bytes. The first pass sizes the output so the 65535 limit is
	 * checked before any byte is written.
	 */
	public void writeUTF(String s) throws IOException {
		int strlen = s.length();
		int utflen = 0;
		int i;
		int c;
		byte str[];
		char buf[] = new char[strlen];
		s.getChars(0, strlen, buf, 0);

		for (i = 0; i < strlen; i++) {
			c = buf[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		if (utflen > 65535)
			throw new UTFDataFormatException();

		str = new byte[utflen + 2];

		int sidx = 0;
		// Two-byte big-endian length prefix; "é" (U+00E9) becomes 00 02 C3 A9.
		str[sidx++] = (byte) ((utflen >>> 8) & 0xFF);
		str[sidx++] = (byte) ((utflen >>> 0) & 0xFF);

		for (i = 0; i < strlen; i++) {
			c = buf[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				str[sidx++] = (byte) c;
			} else if (c > 0x07FF) {
				str[sidx++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				str[sidx++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				str[sidx++] = (byte) (0x80 | (c & 0x3F));
			} else {
				str[sidx++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				str[sidx++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		write(str);
	}
}
