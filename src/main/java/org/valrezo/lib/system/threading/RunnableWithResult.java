/*
 * A Runnable whose run stores a value through setResult for callers to read afterwards.
 */
package org.valrezo.lib.system.threading;

public abstract class RunnableWithResult<T> implements Runnable {
	private T result;

	protected void setResult(T result) {
		this.result = result;
	}
	
	public T getResult() {
		return this.result;
	}
	
	public abstract void run();
}
