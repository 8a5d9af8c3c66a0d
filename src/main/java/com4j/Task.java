package com4j;

/**
 * A piece of work run on a {@link ComThread} of its own.
 */
public abstract class Task<T> {
	private T result;

	public abstract T call();

	/**
	 * Starts the task. With wait true it returns the task's result once it has run; with wait
	 * false it returns null at once.
	 */
	public T execute(boolean wait) {
		ComThread thread = new ComThread(() -> result = call());
		thread.start();
		if (!wait) {
			return null;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
