/*
 * Typed remote document; Wrapper's proxy sends name and close as remote calls.
 */
package com.norvavio.api.tree;

import com4j.Com4jObject;
import com4j.IID;

@IID("{0002096B-0000-0000-C000-000000000046}")
public interface Document extends Com4jObject {
	String name();

	void close();
}
