package com.norvavio.api.tree;

import com4j.Com4jObject;
import com4j.IID;

/**
 * The open documents.
 */
@IID("{0002096C-0000-0000-C000-000000000046}")
public interface Documents extends Com4jObject {
	Integer count();

	Document add();

	/**
	 * A document by its 1-based index, its name, or the document itself.
	 */
	Document item(Object index);
}
