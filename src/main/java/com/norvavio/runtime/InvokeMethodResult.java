/*
 * Immutable pair of a success flag and the object that a method call produced.
 */
package com.norvavio.runtime;

public class InvokeMethodResult {
	private boolean success;
	private IKRpcObject object;

	public InvokeMethodResult(boolean success, IKRpcObject object) {
		this.success = success;
		this.object = object;
	}

	public boolean isSuccess() {
		return success;
	}

	public IKRpcObject getObject() {
		return object;
	}
}
