/*
 * Proxy for a remote object. It holds the client that carries its calls, its node name on the
 * server and its interface IID, and it offers invocation, interface queries, a native pointer and
 * disposal.
 */
package com.norvavio.runtime;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Variant;

public interface IKRpcObject {
	/**
	 * 设置远程过程调用辅助对象
	 */
	void setRpcClient(IKRpcClient client);

	/**
	 * 获取远程过程辅助对象
	 */
	IKRpcClient rpcClient();

	void setRpcNodeName(String node_name);

	String getRpcNodeName();

	/**
	 * 设置关联的类型Id
	 */
	public GUID getIID();

	public void setIID(GUID iid);

	/**
	 * 远程过程调用
	 */
	Variant invokeMethod(String methodName, Variant params[]);

	/**
	 * 查询新接口
	 */
	Com4jObject queryInterface(GUID iid);

	/**
	 * 查询新接口
	 */
	<T extends Com4jObject> T queryInterface(Class<T> type, GUID iid);

	/**
	 * 获取调用对象地址
	 */
	public long nativePtr();

	/**
	 * 析构调用
	 */
	public void dispose();

}
