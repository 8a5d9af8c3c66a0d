package com.norvavio.runtime;

import com.norvavio.runtime.utils.KRpcMessageObject;

import java.util.Stack;

// Message should push to stack after create
// And should pop from stack after be reponsed
// invoke notify_all any time stack was modified
public interface IKRpcConnectMgr {
	boolean connectToServer(String path, int timeout, boolean isCrypted);

	boolean disConnectToServer();

	boolean isConnected();

	/**
	 * Returns the stack index of the pushed message. Callers then wait until the message at that
	 * index has its response.
	 */
	int methodRequest(IKRpcObject object, String xml);

	void eventResponse(int idx, String xml);

	int registerEvent(IKRpcObject object, String xml);

	int unRegisterEvent(IKRpcObject object, String xml);

	Stack<KRpcMessageObject> getStack();

	void waitStackReadUpdate();
}
