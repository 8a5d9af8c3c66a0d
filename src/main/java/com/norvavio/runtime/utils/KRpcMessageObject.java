/*
 * Holds the state of one RPC message carried over HTTP with Netty: id, request time, kind (method
 * call or event), progress status, server stack count, and the full Netty request and response.
 * Every accessor is synchronized on the instance, so a value written by one thread is seen whole
 * by another. HEADER_NAME pairs each constant with the HTTP header name that getName returns.
 */
package com.norvavio.runtime.utils;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

public class KRpcMessageObject {
	public enum KRPCMESSAGETYPE{METHOD,EVENT}
	static public enum KRPCMESSAGESTATUS{REQUEST,RUNNING,RESPONSE}
	public enum HEADER_NAME {
		/**
		 * Despite the constant's name, the header it maps to is content-type.
		 */
		CONTENT_LENGTH_CHAR("content-type"), 
		KRPC_MSG_REQUESTTIME_NAME("requestTime"), 
		KRPC_MSG_ID_NAME("messageID"),
		KRPC_SOCKET_TYPE_STRING("socketType"),
		KRPC_SERVER_STACKSIZE_NAME("rpcStackCount");
		private String name;
		/**
		 * The stored string is the literal header key; the enum constant name is never used as a
		 * header.
		 */
		private HEADER_NAME(String name){
			this.name=name;
		}
		public String getName(){
			return this.name;
		}
	}

	private long requestTime;
	private long id;
	private KRPCMESSAGETYPE type;
	private KRPCMESSAGESTATUS status;
	private int serverStackCount;
	private FullHttpRequest request;
	/**
	 * Request and response are kept as given; this class neither copies nor releases them.
	 */
	private FullHttpResponse response;
	public synchronized long getRequestTime() {
		return requestTime;
	}
	public synchronized void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
	public synchronized long getId() {
		return id;
	}
	public synchronized void setId(long id) {
		this.id = id;
	}
	public synchronized KRPCMESSAGETYPE getType() {
		return type;
	}
	public synchronized void setType(KRPCMESSAGETYPE type) {
		this.type = type;
	}
	public synchronized KRPCMESSAGESTATUS getStatus() {
		return status;
	}
	public synchronized void setStatus(KRPCMESSAGESTATUS status) {
		this.status = status;
	}
	public synchronized int getServerStackCount() {
		return serverStackCount;
	}
	public synchronized void setServerStackCount(int serverStackCount) {
		this.serverStackCount = serverStackCount;
	}
	public synchronized FullHttpRequest getRequest() {
		return request;
	}
	public synchronized void setRequest(FullHttpRequest request) {
		this.request = request;
	}
	public synchronized FullHttpResponse getResponse() {
		return response;
	}
	public synchronized void setResponse(FullHttpResponse response) {
		this.response = response;
	}
}
