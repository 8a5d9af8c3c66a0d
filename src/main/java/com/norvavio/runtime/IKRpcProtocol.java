/*
 * Converts between a method name with a Variant parameter list and the XML text of requests and
 * responses.
 */
package com.norvavio.runtime;

import com4j.Variant;

import java.util.List;

public interface IKRpcProtocol {
	String makeRequestContext(String methodName, List<Variant> params);

	String makeResponseContext(String methodName, List<Variant> params);

	void parseContext(String xml, List<Variant> params);
}
