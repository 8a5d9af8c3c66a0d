package com4j;

/**
 * Entry points of the Windows COM runtime, used on Windows only. No native library is part of this
 * project and none is loaded: off Windows these are never reached.
 */
public class Native {
	public static native long createInstance(String clsid, int context, long iid1, long iid2);

	public static native long queryInterface(long ptr, GUID iid);

	public static native int release(long ptr);
}
