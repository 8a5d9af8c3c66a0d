package com4j;

/**
 * The thread a {@link Task} runs on. It does not keep the JVM alive.
 */
public class ComThread extends Thread {
	public ComThread(Runnable work) {
		super(work, "ComThread");
		setDaemon(true);
	}
}
