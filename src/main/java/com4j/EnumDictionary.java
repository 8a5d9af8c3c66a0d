/*
 * Maps each ComEnum enum class to one cached dictionary from COM integer values to constants. get
 * builds a class's dictionary on first use, under the class lock; constant looks up a value and
 * throws when no constant has it.
 */
package com4j;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the constant of a {@link ComEnum} enum that stands for a COM value.
 */
public class EnumDictionary<T extends Enum<T> & ComEnum> {
	private static final Map<Class<?>, EnumDictionary<?>> dictionaries = new HashMap<>();
	private final Map<Integer, T> constants = new HashMap<>();

	private EnumDictionary(Class<T> type) {
		for (T constant : type.getEnumConstants()) {
			// If two constants share a value, the later one wins.
			constants.put(constant.comEnumValue(), constant);
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Enum<T> & ComEnum> EnumDictionary<T> get(Class<T> type) {
		return (EnumDictionary<T>) dictionaries.computeIfAbsent(type, t -> new EnumDictionary<>(type));
	}

	public T constant(int value) {
		T constant = constants.get(value);
		if (constant == null) {
			throw new IllegalArgumentException("no constant for value " + value);
		}
		return constant;
	}
}
