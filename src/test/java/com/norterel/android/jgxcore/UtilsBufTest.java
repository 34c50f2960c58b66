/*
 * Checks that OutputBuf writes each field type into an exact byte layout and that InputBuf reads
 * those bytes back in the same order to the same values. It also checks end-of-data, Reset, a
 * missing file and the unsigned handling of ReadUInt32.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** InputBuf/OutputBuf, the engine's little-endian buffers. */
public class UtilsBufTest {
	/**
	 * Narrows each int to a byte, so the tables can be written as 0x80 or 0xFF.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	public void writesLittleEndianAndReadsItBack() throws Exception {
		OutputBuf out = new OutputBuf();
		out.WriteInt(0x11223344);
		out.WriteUInt32(0xFFFFFF80L);
		out.WriteShort(0xFFFE);
		out.WriteChar('\u00e9');
		out.WriteStr("abc");
		out.WriteStr("ab");
		out.WriteUTF8(null);
		out.WriteUTF8("");
		out.WriteUTF8("\u00e9");
		out.WriteLong(0x0102030405060708L);
		// Worked layout: 0x11223344 gives 44 33 22 11. "abc" is a length of 3, then six UTF-16LE
		// bytes, then two zero bytes, while "ab" has no zeros after it. A null UTF8 string is FF
		// FF FF FF, "" is length 0, and "é" is length 2 followed by C3 A9. The long appears as
		// bytes 01 through 08, for 54 bytes in all.
		assertArrayEquals(bytes(0x44, 0x33, 0x22, 0x11, 0x80, 0xFF, 0xFF, 0xFF, 0xFE, 0xFF, 0xE9, 0,
				3, 0, 0, 0, 'a', 0, 'b', 0, 'c', 0, 0, 0, 2, 0, 0, 0, 'a', 0, 'b', 0,
				0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 2, 0, 0, 0, 0xC3, 0xA9,
				1, 2, 3, 4, 5, 6, 7, 8), out.ToByteArray());
		assertEquals(54, out.Size());

		InputBuf in = new InputBuf();
		in.SetBuf(out.ToByteArray());
		assertEquals(0x11223344, in.ReadInt());
		assertEquals(0xFFFFFF80L, in.ReadUInt32());
		// ReadShort sign-extends FE FF to -2, while ReadChar returns 0xE9 unsigned.
		assertEquals(-2, in.ReadShort());
		assertEquals(0xE9, in.ReadChar());
		assertEquals("abc", in.ReadStr());
		assertEquals("ab", in.ReadStr());
		assertNull(in.ReadUTF8());
		assertEquals("", in.ReadUTF8());
		assertEquals("\u00e9", in.ReadUTF8());
		assertEquals(0x0102030405060708L, in.ReadLong());
		// Past the last byte ReadByte returns -1. Reset goes back to offset 0, and a file that
		// does not exist also reads as -1.
		assertEquals(-1, in.ReadByte());
		in.Reset();
		assertEquals(0x44, in.ReadByte());
		in.SetFile(new java.io.File("/no/such/file"));
		assertEquals(-1, in.ReadByte());
		out.Reset();
		assertEquals(0, out.Size());
	}

	@Test
	public void readUInt32KeepsEveryByteUnsigned() throws Exception {
		InputBuf in = new InputBuf();
		in.SetBuf(bytes(0x80, 0, 0, 0, 1, 2, 3, 4, 0xF0, 0xDE, 0xBC, 0x9A));
		assertEquals(0x80L, in.ReadUInt32());
		assertEquals(0x04030201L, in.ReadUInt32());
		assertEquals(0x9ABCDEF0L, in.ReadUInt32());
	}
}
