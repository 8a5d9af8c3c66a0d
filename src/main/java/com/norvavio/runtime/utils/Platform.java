package com.norvavio.runtime.utils;

/**
 * Facts about the running system.
 */
public class Platform {
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
