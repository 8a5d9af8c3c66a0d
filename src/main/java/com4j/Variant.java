/*
 * Holds a COM VARIANT as a mutable type code and value. Type lists the supported codes; each
 * by-ref code is a base code OR-ed with 0x4000. isRef and removeRef move between the two forms
 * through EnumDictionary.
 */
package com4j;

/**
 * A COM VARIANT: a type code and a value.
 */
public class Variant {
	/**
	 * DISP_E_PARAMNOTFOUND, the VT_ERROR value of an argument left out.
	 */
	public static final int DISP_E_PARAMNOTFOUND = 0x80020004;

	public enum Type implements ComEnum {
		VT_EMPTY(0), VT_I2(2), VT_I4(3), VT_R4(4), VT_R8(5), VT_BSTR(8), VT_DISPATCH(9), VT_ERROR(10),
		VT_BOOL(11), VT_UNKNOWN(13), VT_I1(16), VT_UI1(17), VT_UI2(18), VT_UI4(19), VT_I8(20), VT_UI8(21),
		VT_INT(22), VT_UINT(23), VT_ARRAY_VARIANT(0x2000 | 12),
		VT_BYREF_I2(VT_BYREF | 2), VT_BYREF_I4(VT_BYREF | 3), VT_BYREF_R4(VT_BYREF | 4),
		VT_BYREF_R8(VT_BYREF | 5), VT_BYREF_BSTR(VT_BYREF | 8), VT_BYREF_ERROR(VT_BYREF | 10),
		VT_BYREF_BOOL(VT_BYREF | 11), VT_BYREF_I1(VT_BYREF | 16), VT_BYREF_UI1(VT_BYREF | 17),
		VT_BYREF_UI2(VT_BYREF | 18), VT_BYREF_UI4(VT_BYREF | 19), VT_BYREF_I8(VT_BYREF | 20),
		VT_BYREF_UI8(VT_BYREF | 21), VT_BYREF_INT(VT_BYREF | 22), VT_BYREF_UINT(VT_BYREF | 23);

		private final int value;

		Type(int value) {
			this.value = value;
		}

		@Override
		public int comEnumValue() {
			return value;
		}

		public boolean isRef() {
			return (value & VT_BYREF) != 0;
		}

		public Type removeRef() {
			// Example: VT_BYREF_I4 is 0x4003, clearing 0x4000 gives 3, and the lookup returns
			// VT_I4; a code without the flag maps to itself.
			return EnumDictionary.get(Type.class).constant(value & ~VT_BYREF);
		}
	}

	/**
	 * A compile-time constant, so the enum constants above may use it before this declaration.
	 */
	private static final int VT_BYREF = 0x4000;

	private Type type;
	private Object value;

	public Variant() {
		this(Type.VT_EMPTY, null);
	}

	public Variant(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Object get() {
		return value;
	}

	public void set(Object value) {
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * True only for VT_ERROR holding DISP_E_PARAMNOTFOUND; a VT_ERROR with any other code, or a
	 * non-numeric value, is not missing.
	 */
	public boolean isMissing() {
		return type == Type.VT_ERROR && value instanceof Number
				&& ((Number) value).intValue() == DISP_E_PARAMNOTFOUND;
	}
}
