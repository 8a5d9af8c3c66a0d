package com4j;

import com.norvavio.runtime.utils.KRpcVariantHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Pairs an event interface, whose methods carry {@link DISPID}, with a listener that implements it.
 */
public class EventProxy {
	private final Object listener;
	private final Map<Integer, Method> methods = new HashMap<>();

	public <T> EventProxy(Class<T> eventInterface, T listener) {
		this.listener = listener;
		for (Method method : eventInterface.getMethods()) {
			DISPID dispid = method.getAnnotation(DISPID.class);
			if (dispid != null) {
				methods.put(dispid.value(), method);
			}
		}
	}

	public boolean hasMethod(int dispid) {
		return methods.containsKey(dispid);
	}

	/**
	 * Calls the listener's method for dispid with the arguments in dispParams, then writes the
	 * values of by-ref arguments back into them. False when no method has that dispid.
	 */
	public boolean invoke(int dispid, Variant dispParams) {
		Method method = methods.get(dispid);
		if (method == null) {
			return false;
		}
		Object[] args = KRpcVariantHelper.dispParamsToObjectArray(dispParams, method.getGenericParameterTypes());
		try {
			method.invoke(listener, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		KRpcVariantHelper.objectArrayToDispParams(dispParams, args);
		return true;
	}
}
