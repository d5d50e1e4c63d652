/*
 * Configures the log4j root logger for the whole process by attaching either a discarding appender
 * or a timestamped console appender, then setting its level. Each init call adds another appender,
 * so calling one twice prints every message twice.
 */
package org.valrezo.lib.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

public class LoggingUtils {
	private static Logger root = Logger.getRootLogger();
	
	public static void initNullLogging()
	{
		root.addAppender(new NullAppender());
	}

	public static void initConsoleLogging()
	{
		root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1}: %m%n")));
	}
	
	public static void setDebug(boolean debug) {
		if (debug) {
			root.setLevel(Level.ALL);
		} else {
			root.setLevel(Level.WARN);
		}
	}
	
	public static void setLoggingLevel(Level level) {
		root.setLevel(level);
	}
}
