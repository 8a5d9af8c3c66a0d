package com.norvavio.runtime.utils;

/**
 * Two values of the same type.
 */
public class Pair<T> {
	private final T first;
	private final T second;

	public Pair(T first, T second) {
		this.first = first;
		this.second = second;
	}

	public T first() {
		return first;
	}

	public T second() {
		return second;
	}
}
