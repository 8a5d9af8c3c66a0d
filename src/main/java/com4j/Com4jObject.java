package com4j;

import com.norvavio.runtime.IKRpcObject;

/**
 * The interface that typed remote objects extend.
 */
public interface Com4jObject {
	/**
	 * The remote object behind this typed object.
	 */
	IKRpcObject getObject();
}
