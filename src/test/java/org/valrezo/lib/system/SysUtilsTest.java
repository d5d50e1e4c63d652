/*
 * Checks that runRealGC really collects an object that is reachable only through a weak reference.
 */
package org.valrezo.lib.system;

import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;

import org.junit.Test;

public class SysUtilsTest {
	@Test
	public void weaklyHeldObjectIsCollected() {
		WeakReference<Object> ref = new WeakReference<>(new Object());
		SysUtils.runRealGC();
		assertNull(ref.get());
	}
}
