/*
 * Tests that KRpcProtocol carries call arguments through its text context. A request built from a
 * list of variants is parsed back into a list of blank variants of the same size, and each kind's
 * type and value must come through. The second test checks that parseContext throws
 * IllegalStateException when the result is nonzero and when the parameter count differs from the
 * target list. Both tests share one protocol instance, built with a null argument.
 */
package com.norvavio.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvavio.api.tree.Document;

import com4j.GUID;
import com4j.IID;
import com4j.Variant;
import com4j.Variant.Type;
import com4j.Wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class KRpcProtocolTest {
	/**
	 * Only the context building and parsing methods are used, so one shared instance serves both
	 * tests.
	 */
	private final KRpcProtocol protocol = new KRpcProtocol(null);

	/**
	 * parseContext fills a list the caller supplies, so the test creates one blank receiver per
	 * expected parameter.
	 */
	private static List<Variant> empty(int count) {
		List<Variant> variants = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			variants.add(new Variant());
		}
		return variants;
	}

	@Test
	public void writesAndReadsEachKind() {
		WpsApiObject doc = new WpsApiObject();
		doc.setRpcNodeName("/Documents/1");
		doc.setIID(new GUID(Document.class.getAnnotation(IID.class).value()));
		// The order matters below: indices 0 to 10 are compared by value, 11 is a nested array and
		// 12 is a dispatch wrapper. The string holds markup characters, a newline, a tab and edge
		// spaces, which must all come back unchanged.
		List<Variant> written = Arrays.asList(new Variant(Type.VT_I4, -7), new Variant(Type.VT_UI4, 7),
				new Variant(Type.VT_UI2, 2), new Variant(Type.VT_I8, 1L << 40), new Variant(Type.VT_UI8, 5L),
				new Variant(Type.VT_BSTR, "a <b> & c\n\t  d "), new Variant(Type.VT_BOOL, true),
				new Variant(Type.VT_BYREF_BOOL, false), new Variant(Type.VT_R8, 1.5), new Variant(Type.VT_R4, 2.5f),
				new Variant(), new Variant(Type.VT_ARRAY_VARIANT,
						new LinkedList<>(Arrays.asList(new Variant(Type.VT_I4, 1), new Variant(Type.VT_BSTR, "x")))),
				new Variant(Type.VT_DISPATCH, Wrapper.create(Document.class, doc)));
		List<Variant> read = empty(written.size());
		protocol.parseContext(protocol.makeRequestContext("method", written), read);
		for (int i = 0; i < written.size(); i++) {
			assertEquals(written.get(i).getType(), read.get(i).getType());
		}
		// The first eleven entries, including the empty variant, compare by value; the array and
		// dispatch entries come back as new objects, so they are checked by content.
		for (int i = 0; i < 11; i++) {
			assertEquals(written.get(i).get(), read.get(i).get());
		}
		List<?> array = (List<?>) read.get(11).get();
		assertEquals("x", ((Variant) array.get(1)).get());
		// A dispatch parameter is read back as a Document wrapper whose object keeps the node path
		// and IID.
		Document readDoc = (Document) read.get(12).get();
		assertEquals("/Documents/1", readDoc.getObject().getRpcNodeName());
		assertEquals(doc.getIID(), readDoc.getObject().getIID());
	}

	@Test
	public void rejectsBadResponses() {
		try {
			protocol.parseContext("<response><result>1</result><params/></response>", new ArrayList<>());
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("result ! = 0"));
		}
		try {
			// Two parameters are written but five receivers are given, so the count check fails.
			protocol.parseContext(protocol.makeResponseContext("method", empty(2)), empty(5));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("size does not match"));
		}
	}
}
