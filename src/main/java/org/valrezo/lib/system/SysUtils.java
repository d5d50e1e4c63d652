package org.valrezo.lib.system;

public class SysUtils {

	/**
	 * Requests garbage collection several times, running pending finalizations in between.
	 */
	public static void runRealGC() {
		System.gc();
		System.gc();
		// Finalizers run between collections, so objects they release can be reclaimed by the last
		// call.
		System.runFinalization();
		System.gc();
	}
}
