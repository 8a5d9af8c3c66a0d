package com4j;

/**
 * A COM GUID. Its 16 bytes, as COM lays them out in memory, are held as two little-endian longs;
 * the text form is {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
 */
public final class GUID {
	private final long low;
	private final long high;

	public GUID(long low, long high) {
		this.low = low;
		this.high = high;
	}

	/**
	 * Reads the text form, with or without braces, in any case.
	 */
	public GUID(String text) {
		String hex = text.replace("{", "").replace("}", "").replace("-", "");
		if (hex.length() != 32) {
			throw new IllegalArgumentException("not a GUID: " + text);
		}
		long data1 = Long.parseLong(hex.substring(0, 8), 16);
		long data2 = Long.parseLong(hex.substring(8, 12), 16);
		long data3 = Long.parseLong(hex.substring(12, 16), 16);
		long data4 = 0;
		for (int i = 0; i < 8; i++) {
			data4 |= Long.parseLong(hex.substring(16 + 2 * i, 18 + 2 * i), 16) << (8 * i);
		}
		this.low = data1 | (data2 << 32) | (data3 << 48);
		this.high = data4;
	}

	public long getLow() {
		return low;
	}

	public long getHigh() {
		return high;
	}

	@Override
	public String toString() {
		StringBuilder data4 = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			data4.append(String.format("%02X", (high >>> (8 * i)) & 0xFF));
			if (i == 1) {
				data4.append('-');
			}
		}
		return String.format("{%08X-%04X-%04X-%s}", low & 0xFFFFFFFFL, (low >>> 32) & 0xFFFF,
				(low >>> 48) & 0xFFFF, data4);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GUID && ((GUID) other).low == low && ((GUID) other).high == high;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(low) * 31 + Long.hashCode(high);
	}
}
