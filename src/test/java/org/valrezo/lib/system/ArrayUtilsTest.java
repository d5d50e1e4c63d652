/*
 * Checks that each byte becomes two uppercase hex digits, so -1 gives FF, and that an empty array
 * gives an empty string.
 */
package org.valrezo.lib.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrayUtilsTest {
	@Test
	public void twoUppercaseHexDigitsPerByte() {
		assertEquals("0AFF", ArrayUtils.byteArrayAsString(new byte[] {0x0A, -1}));
		assertEquals("", ArrayUtils.byteArrayAsString(new byte[0]));
	}
}
