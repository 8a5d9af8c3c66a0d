/*
 * Tests two helpers that events rely on. KRpcVariantHelper turns a DISPPARAMS-shaped variant into
 * Java arguments for a method's parameter types and writes holder values back. EventContainer
 * keeps proxies keyed by node path and IID, and invokes them by dispatch id. The test builds
 * argument variants with one named argument followed by positional ones, matching the order the
 * helper reads them in.
 */
package com.norvavio.runtime.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com4j.DISPID;
import com4j.EventProxy;
import com4j.GUID;
import com4j.Holder;
import com4j.Variant;
import com4j.Variant.Type;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The rules of KRpcVariantHelper and EventContainer that events rest on.
 */
public class RulesTest {
	/**
	 * The variant array holds the named argument first and then the positional ones from last to
	 * first, hence the parameter names.
	 */
	public interface Sample {
		@DISPID(1)
		void sample(String named, Holder<Boolean> last, Integer first);
	}

	private static Variant array(Variant... variants) {
		return new Variant(Type.VT_ARRAY_VARIANT, new LinkedList<>(Arrays.asList(variants)));
	}

	/**
	 * The nested arrays follow the DISPPARAMS field order: the argument array, the named-ID array
	 * (a single ID 0), the total argument count, and a named count of 1.
	 */
	private static Variant dispParams(Variant... args) {
		return array(array(args), array(new Variant(Type.VT_UI4, 0)), new Variant(Type.VT_UI4, args.length),
				new Variant(Type.VT_UI4, 1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsNamedThenUnnamedArgumentsAndWritesByRefBack() throws Exception {
		Variant byRef = new Variant(Type.VT_BYREF_BOOL, false);
		Variant dispParams = dispParams(new Variant(Type.VT_BSTR, "named"), new Variant(Type.VT_I4, 1), byRef);
		// Sample declares one method, so index 0 is sample; generic types are needed so the
		// Holder's Boolean element type is visible.
		java.lang.reflect.Type[] types = Sample.class.getMethods()[0].getGenericParameterTypes();

		// Trace: variant 0 "named" goes to parameter 0, variant 2 (byRef) to the Holder, and
		// variant 1 to first.
		Object[] args = KRpcVariantHelper.dispParamsToObjectArray(dispParams, types);
		assertEquals("named", args[0]);
		assertEquals(false, ((Holder<Boolean>) args[1]).value);
		assertEquals(1, args[2]);

		((Holder<Boolean>) args[1]).value = true;
		// The holder's new value goes back into the same by-reference variant, and its type stays
		// VT_BYREF_BOOL.
		KRpcVariantHelper.objectArrayToDispParams(dispParams, args);
		assertEquals(true, byRef.get());
		assertEquals(Type.VT_BYREF_BOOL, byRef.getType());

		try {
			// A by-reference variant does not convert to a plain Boolean parameter.
			KRpcVariantHelper.variantToObject(byRef, Boolean.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("ref type does not match!", e.getMessage());
		}
	}

	@Test
	public void eventContainerKeepsOneProxyPerInstance() {
		GUID iid = new GUID("{11111111-2222-3333-4444-555555555555}");
		// A one-element array, so the lambda can count calls.
		int[] calls = { 0 };
		EventProxy proxy = new EventProxy(Sample.class, (named, last, first) -> calls[0]++);
		// Advising the same proxy twice must still lead to a single call per invoke.
		EventContainer.advise("/rules", iid, proxy);
		EventContainer.advise("/rules", iid, proxy);
		// Sample declares dispatch id 1 only.
		assertTrue(EventContainer.hasListener("/rules", iid, 1));
		assertFalse(EventContainer.hasListener("/rules", iid, 2));

		EventContainer.invoke("/rules", iid, 1,
				dispParams(new Variant(Type.VT_BSTR, "a"), new Variant(Type.VT_I4, 1), new Variant(Type.VT_BYREF_BOOL, true)));
		assertEquals(1, calls[0]);
		try {
			// An unknown path fails with a different error than a known path that has no proxies
			// left.
			EventContainer.invoke("/unknown", iid, 1, dispParams());
			fail();
		} catch (RuntimeException e) {
			assertEquals("could not find eventproxy!", e.getMessage());
		}
		EventContainer.unAdvise("/rules", iid, proxy);
		try {
			EventContainer.invoke("/rules", iid, 1, dispParams());
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().startsWith("could not found any EventProxy"));
		}
	}
}
