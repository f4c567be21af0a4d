/*
 * Tests DatagramObject as writer and reader over one byte buffer. A payload written with each
 * DataOutput method is read back in order by a second object over the same bytes, ending with
 * end-of-data and bounds checks. Address parsing, setData's range checks and reset are checked
 * after that.
 */
package com.motorola.io.datagram;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class DatagramObjectTest {

	@Test
	public void payloadIsWrittenAndReadBackAcrossTheTypes() throws IOException {
		// The second argument is the payload length: 0 for an empty datagram to write into, and
		// out.getLength() below so the reader sees exactly what was written.
		DatagramObject out = new DatagramObject(new byte[100], 0);
		out.writeUTF("h\u00e9llo");
		out.writeInt(-7);
		out.writeLong(Long.MIN_VALUE + 3);
		out.writeShort(-2);
		out.writeChar('\u20ac');
		out.writeBoolean(true);
		out.writeByte(-1);
		out.writeFloat(1.5f);
		out.writeDouble(-2.25);
		out.writeChars("ab");
		out.write(new byte[] { 1, 2, 3 });
		out.writeBytes("a\nb\r\nc\rd");

		DatagramObject in = new DatagramObject(out.getData(), out.getLength());
		assertEquals("h\u00e9llo", in.readUTF());
		assertEquals(-7, in.readInt());
		assertEquals(Long.MIN_VALUE + 3, in.readLong());
		assertEquals(-2, in.readShort());
		assertEquals('\u20ac', in.readChar());
		assertTrue(in.readBoolean());
		assertEquals(-1, in.readByte());
		assertEquals(1.5f, in.readFloat(), 0);
		assertEquals(-2.25, in.readDouble(), 0);
		// writeChars wrote two 2-byte chars, read back one at a time with readChar.
		assertEquals('a', in.readChar());
		assertEquals('b', in.readChar());
		byte[] two = new byte[2];
		// Takes bytes 1 and 2 of the three written; skipBytes(1) then drops the 3.
		in.readFully(two);
		assertArrayEquals(new byte[] { 1, 2 }, two);
		assertEquals(1, in.skipBytes(1));
		// readLine ends a line at \n, \r\n or a lone \r, so the bytes a\nb\r\nc\rd yield a, b, c
		// and d, and then null.
		assertEquals("a", in.readLine());
		assertEquals("b", in.readLine());
		assertEquals("c", in.readLine());
		assertEquals("d", in.readLine());
		assertNull(in.readLine());
		// At the end skipBytes skips nothing and returns 0 instead of failing.
		assertEquals(0, in.skipBytes(5));
		try {
			in.readInt();
			fail("read past the end");
		} catch (EOFException expected) {
		}
		try {
			// A one-byte buffer cannot hold a two-byte short, so the write throws.
			new DatagramObject(new byte[1], 0).writeShort(1);
			fail("write past the buffer");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void addressesAndBuffers() throws IOException {
		DatagramObject d = new DatagramObject(new byte[8], 8);
		d.setAddress("datagram://myhost:80");
		assertEquals("myhost:80", d.getAddress());
		d.setAddress("other:81");
		assertEquals("other:81", d.getAddress());
		// A host without a port keeps the port already set, so 81 carries over.
		d.setAddress("datagram://third");
		assertEquals("third:81", d.getAddress());
		// An empty host is reported as the text null.
		d.setAddress("datagram://:82");
		assertEquals("null:82", d.getAddress());
		try {
			d.setAddress("datagram://h:x");
			fail("bad port");
		} catch (IllegalArgumentException expected) {
		}
		DatagramObject copy = new DatagramObject(new byte[0], 0);
		d.setAddress("h:83");
		copy.setAddress(d);
		assertEquals("h:83", copy.getAddress());

		// Each pair is an offset and a length for an 8-byte buffer: negatives are refused, 4+5 and
		// 0+9 run past 8, and offset 8 is refused even with length 0.
		int[][] refused = { { -1, 0 }, { 0, -1 }, { 8, 0 }, { 4, 5 }, { 0, 9 } };
		for (int[] r : refused) {
			try {
				d.setData(new byte[8], r[0], r[1]);
				fail("offset " + r[0] + " length " + r[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
		d.setData(new byte[8], 2, 6);
		// reset sets offset and length to 0, so read returns -1 at once.
		d.reset();
		assertEquals(0, d.getOffset());
		assertEquals(0, d.getLength());
		assertEquals(-1, d.read());
	}
}
