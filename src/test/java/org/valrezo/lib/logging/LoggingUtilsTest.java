/*
 * Checks that console logging to System.out keeps or drops messages by the debug flag and the
 * level. Each kept line must read: timestamp, level padded to five characters, thread in brackets,
 * simple logger name, then the message. The After method restores stdout, clears the root
 * appenders and sets debug back to true, so state does not leak between tests.
 */
package org.valrezo.lib.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class LoggingUtilsTest {
	private final PrintStream stdout = System.out;

	@After
	public void restore() {
		System.setOut(this.stdout);
		Logger.getRootLogger().removeAllAppenders();
		LoggingUtils.setDebug(true);
	}

	@Test
	public void consoleLoggingFollowsTheDebugFlagAndLevel() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		LoggingUtils.initConsoleLogging();
		Logger log = Logger.getLogger("a.b.Sample");

		LoggingUtils.setDebug(false);
		log.info("dropped info");
		log.warn("kept warn");
		LoggingUtils.setDebug(true);
		log.debug("kept debug");
		LoggingUtils.setLoggingLevel(Level.ERROR);
		log.warn("dropped warn");

		// Of the four messages, only two should remain: the warn logged with debug off and the
		// debug logged with debug on.
		String[] lines = out.toString("UTF-8").split("\\R");
		assertEquals(2, lines.length);
		String thread = "\\[" + Thread.currentThread().getName() + "\\]";
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}";
		assertTrue(lines[0], lines[0].matches(time + " WARN  " + thread + " Sample: kept warn"));
		assertTrue(lines[1], lines[1].matches(time + " DEBUG " + thread + " Sample: kept debug"));
	}
}
