package com4j;

/**
 * An enum whose constants stand for COM integer values.
 */
public interface ComEnum {
	int comEnumValue();
}
