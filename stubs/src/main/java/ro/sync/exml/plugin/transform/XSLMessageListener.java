/*
 * Stand-in for the host editor's listener of xsl:message output.
 */
package ro.sync.exml.plugin.transform;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Receives the messages of a transformation.
 */
public interface XSLMessageListener {
	/**
	 * @param message One message.
	 */
	void message(DocumentPositionedInfo message);
}
