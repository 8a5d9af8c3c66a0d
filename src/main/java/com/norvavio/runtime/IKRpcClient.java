/*
 * Client side of the RPC link: it starts the application, sends method calls and event
 * registrations for remote objects, keeps a path-to-object registry, and runs incoming events by
 * node and stack index.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.WpsArgs;

import com4j.GUID;
import com4j.Variant;

public interface IKRpcClient {
	IKRpcObject getApplication(WpsArgs.App app);

	Variant invokeMethod(IKRpcObject object, String methodName, Variant[] args);

	boolean registerEvent(IKRpcObject object, GUID iid, int dispid);

	boolean unRegisterEvent(IKRpcObject object, GUID iid, int dispid);

	IKRpcObject findObject(String path);

	void registerObject(String path, GUID guid, IKRpcObject obj);

	void eventRequest(String node, int idx);
}
