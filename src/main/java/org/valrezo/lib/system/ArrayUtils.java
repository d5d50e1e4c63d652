/*
 * Renders bytes as uppercase hex, two digits each: {0x0A, -1} gives "0AFF".
 */
package org.valrezo.lib.system;

public class ArrayUtils
{
	public static String byteArrayAsString(byte[] buffer)
	{
		String result = "";
		
		for (byte b : buffer)
		{
			result += String.format("%02X", b);
		}
		
		return result;
	}
}
