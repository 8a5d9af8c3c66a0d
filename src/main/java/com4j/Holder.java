package com4j;

/**
 * A by-ref argument: what the callee puts in value goes back to the caller.
 */
public class Holder<T> {
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
