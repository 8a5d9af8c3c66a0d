/*
 * Typed view of the root application node; each method becomes a same-named remote call through
 * Wrapper.
 */
package com.norvavio.api.tree;

import com4j.Com4jObject;
import com4j.IID;

/**
 * The application object, node "/".
 */
@IID("{00020970-0000-0000-C000-000000000046}")
public interface Application extends Com4jObject {
	String name();

	Boolean visible();

	void visible(Boolean value);

	Documents documents();
}
