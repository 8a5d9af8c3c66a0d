package com.norvavio.runtime.utils;

import io.netty.channel.epoll.Epoll;

/**
 * Native libraries the socket channel needs.
 */
public class NativeLib {
	/**
	 * Makes sure netty's native epoll transport, which carries the Unix domain socket, has loaded.
	 */
	public static void dealWithNativeLibs() throws Exception {
		if (!Epoll.isAvailable()) {
			throw new Exception("netty epoll transport is not available", Epoll.unavailabilityCause());
		}
	}
}
