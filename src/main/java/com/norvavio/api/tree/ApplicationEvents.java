package com.norvavio.api.tree;

import com4j.DISPID;
import com4j.Holder;
import com4j.IID;

/**
 * The events of the application object.
 */
@IID("{00020A01-0000-0000-C000-000000000046}")
public interface ApplicationEvents {
	/**
	 * Sent once a document has been added or closed, when no call is pending.
	 */
	@DISPID(3)
	void documentChange();

	/**
	 * Sent while Close is pending. Setting cancel to true keeps the document open.
	 */
	@DISPID(6)
	void documentBeforeClose(Document doc, Holder<Boolean> cancel);

	/**
	 * Sent while Add is pending.
	 */
	@DISPID(9)
	void newDocument(Document doc);
}
