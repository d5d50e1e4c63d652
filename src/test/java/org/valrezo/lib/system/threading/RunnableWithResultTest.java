/*
 * Checks that the result is null before run and holds the value that run set on another thread
 * afterwards.
 */
package org.valrezo.lib.system.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RunnableWithResultTest {
	@Test
	public void resultIsSetByRunOnAnotherThread() throws Exception {
		RunnableWithResult<String> task = new RunnableWithResult<String>() {
			@Override
			public void run() {
				setResult("done");
			}
		};
		assertNull(task.getResult());
		Thread thread = new Thread(task);
		thread.start();
		// join orders the worker's write of the result before this thread reads it.
		thread.join();
		assertEquals("done", task.getResult());
	}
}
