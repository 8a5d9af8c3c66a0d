package com4j;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Tracks a Java object that holds a COM interface pointer, so the pointer can be released.
 */
public class NativePointerPhantomReference extends PhantomReference<Object> {
	private final long ptr;

	public NativePointerPhantomReference(Object referent, ReferenceQueue<Object> queue, long ptr) {
		super(referent, queue);
		this.ptr = ptr;
	}

	public void releaseNative() {
		Native.release(ptr);
	}
}
