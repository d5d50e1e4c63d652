/*
 * Moves text to and from a ByteBuffer at one byte per char, advancing the buffer's position. On
 * write, chars above 0xFF keep only their low eight bits.
 */
package org.valrezo.lib.system;

import java.nio.ByteBuffer;

public final class ByteBufferUtils {
	
	public static void putString(ByteBuffer bb, String messageBody) {
		for (int i = 0; i < messageBody.length(); ++i) {
			ByteBufferUtils.putChar(bb, messageBody.charAt(i));
		}
	}
	
	public static void putChar(ByteBuffer bb, char c) {
		bb.put((byte)(c & 0xFF));
	}
	
	public static String getString(ByteBuffer bb, int length) {
		byte [] b = new byte[length];
		char [] c = new char[length];
		bb.get(b);
		for (int i = 0; i < length; ++i) {
			// Maps the signed byte to 0..255; for example, -1 gives 127 + 128 = 255.
			c[i] = (char) ((b[i] & 0x7F) + (b[i] < 0 ? 128 : 0));
		}
		
		return new String(c);
	}
	
	public static char getChar(ByteBuffer bb) {
		byte b = bb.get();
		return (char) ((b & 0x7F) + (b < 0 ? 128 : 0));
	}
}
