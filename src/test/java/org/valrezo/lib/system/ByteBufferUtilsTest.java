/*
 * Checks that strings and chars round-trip through a ByteBuffer at one byte per char, and that
 * reading past the end throws.
 */
package org.valrezo.lib.system;

import static org.junit.Assert.assertEquals;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferUtilsTest {
	@Test
	public void oneByteCharsGoInAndComeBack() {
		ByteBuffer bb = ByteBuffer.allocate(4);
		ByteBufferUtils.putString(bb, "A\u00e9\u00ff");
		ByteBufferUtils.putChar(bb, '\u0142');
		bb.flip();
		assertEquals("A\u00e9\u00ff", ByteBufferUtils.getString(bb, 3));
		// Only the low byte of 0x0142 is stored, which is 0x42, so the char comes back as 'B'.
		assertEquals('B', ByteBufferUtils.getChar(bb));
	}

	@Test(expected = BufferUnderflowException.class)
	public void getStringPastTheEndThrows() {
		ByteBufferUtils.getString(ByteBuffer.allocate(2), 3);
	}
}
