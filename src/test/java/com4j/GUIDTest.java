/*
 * Checks that a GUID's two longs hold its bytes little-endian, so text and long forms agree.
 */
package com4j;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GUIDTest {
	@Test
	public void textAndLongsAreTheSameBytes() {
		GUID guid = new GUID("{00020970-0000-0000-c000-000000000046}");
		assertEquals(0x00020970L, guid.getLow());
		// The final group's bytes c0 … 46 are read little-endian.
		assertEquals(0x46000000000000C0L, guid.getHigh());

		GUID mixed = new GUID("91493441-5a91-11cf-8700-00aa0060263b");
		GUID back = new GUID(mixed.getLow(), mixed.getHigh());
		assertEquals("{91493441-5A91-11CF-8700-00AA0060263B}", back.toString());
		assertEquals(mixed, back);
		assertEquals(mixed.hashCode(), back.hashCode());
	}
}
