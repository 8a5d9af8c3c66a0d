/*
 * Builds a dynamic proxy for a typed remote interface. Object's methods are answered locally, and
 * getObject returns the wrapped remote object. Every other method sends its name, with each
 * argument converted to a Variant, as one invokeMethod call; the result is converted back to the
 * declared generic return type.
 */
package com4j;

import com.norvavio.runtime.IKRpcObject;
import com.norvavio.runtime.utils.KRpcVariantHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes a typed object, an interface that extends {@link Com4jObject}, from a remote one: each of
 * its methods, but getObject and Object's own, is a remote call of the same name.
 */
public class Wrapper {
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> type, IKRpcObject object) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return invokeLocally(proxy, method, args, object);
					}
					if (method.getDeclaringClass() == Com4jObject.class) {
						return object;
					}
					// A call with no arguments gets null for args, which becomes an empty array
					// here.
					Object[] values = args == null ? new Object[0] : args;
					Variant[] variants = new Variant[values.length];
					for (int i = 0; i < values.length; i++) {
						variants[i] = toVariant(values[i]);
					}
					Variant result = object.invokeMethod(method.getName(), variants);
					// Void methods, such as the visible setter, discard whatever the call
					// returned.
					if (method.getReturnType() == void.class) {
						return null;
					}
					return KRpcVariantHelper.variantToObject(result, method.getGenericReturnType());
				});
	}

	private static Object invokeLocally(Object proxy, Method method, Object[] args, IKRpcObject object) {
		switch (method.getName()) {
		case "equals":
			// Equality is identity of the proxy, so two wrappers of the same remote object are not
			// equal.
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		default:
			return "Wrapper[" + object.getRpcNodeName() + "]";
		}
	}

	private static Variant toVariant(Object value) {
		if (value instanceof Variant) {
			return (Variant) value;
		} else if (value == null) {
			// A null argument is sent as VT_EMPTY with a null value.
			return new Variant();
		} else if (value instanceof String) {
			return new Variant(Variant.Type.VT_BSTR, value);
		} else if (value instanceof Integer) {
			return new Variant(Variant.Type.VT_I4, value);
		} else if (value instanceof Long) {
			return new Variant(Variant.Type.VT_I8, value);
		} else if (value instanceof Boolean) {
			return new Variant(Variant.Type.VT_BOOL, value);
		} else if (value instanceof Double) {
			return new Variant(Variant.Type.VT_R8, value);
		} else if (value instanceof Float) {
			return new Variant(Variant.Type.VT_R4, value);
		} else if (value instanceof Com4jObject) {
			return new Variant(Variant.Type.VT_DISPATCH, value);
		}
		// Any other type, such as Short or Character, is rejected before anything is sent.
		throw new IllegalArgumentException("no variant type for " + value.getClass().getName());
	}
}
