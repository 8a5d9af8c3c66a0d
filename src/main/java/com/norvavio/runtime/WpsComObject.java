/*
 * Wraps a raw native COM interface pointer as an IKRpcObject, so com4j's Wrapper can build typed
 * proxies over it locally instead of over RPC. The RPC members either throw
 * UnsupportedOperationException or return fixed values. queryInterface asks the native layer for
 * another interface on the same pointer and wraps the result in a fresh instance. dispose releases
 * through the phantom reference supplied by setRef, so setRef must have been called first.
 */
package com.norvavio.runtime;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Native;
import com4j.NativePointerPhantomReference;
import com4j.Variant;
import com4j.Wrapper;

public class WpsComObject implements IKRpcObject{
	private final long ptr;
	private GUID uuid;
	private NativePointerPhantomReference ref;
	public WpsComObject(long ptr){
		this.ptr=ptr;
	}
	
	@Override
	public void setRpcClient(IKRpcClient client) {
		throw new UnsupportedOperationException("WpsComObject doesn't support this method");
	}

	@Override
	public IKRpcClient rpcClient() {
		return null;
	}

	@Override
	public void setRpcNodeName(String name) {
		throw new UnsupportedOperationException("WpsComObject doesn't support this method");
		
	}

	@Override
	public String getRpcNodeName() {
		return "WpsComObject";
	}

	@Override
	public GUID getIID() {
		return uuid;
	}

	@Override
	public void setIID(GUID uuid) {
		this.uuid=uuid;
	}

	@Override
	public Variant invokeMethod(String methodName, Variant[] args) {
		
		throw new UnsupportedOperationException("WpsComObject doesn't support this method");
	}

	@Override
	public Com4jObject queryInterface(GUID iid) {
		// A zero pointer means the object does not expose the requested interface.
		long nptr=Native.queryInterface(this.ptr, iid);
		if(nptr == 0){
			throw new RuntimeException("Interface doesn't exists!");
		}
		// The new instance gets only the pointer; its IID and phantom reference stay unset until a
		// caller sets them.
		return Wrapper.create(Com4jObject.class,new WpsComObject(nptr));
	}

	@Override
	public<T extends Com4jObject> T queryInterface(Class<T> type,GUID iid) {
		long nptr=Native.queryInterface(this.ptr, iid);
		if(nptr == 0){
			throw new RuntimeException("Interface doesn't exists!");
		}
		return Wrapper.create(type,new WpsComObject(nptr));		
	}

	@Override
	public long nativePtr() {
		return this.ptr;
	}

	@Override
	public void dispose() {
		ref.releaseNative();
	}

	public NativePointerPhantomReference ref() {
		return this.ref;
	}

	public void setRef(NativePointerPhantomReference ref) {
		this.ref=ref;
		
	}
}
