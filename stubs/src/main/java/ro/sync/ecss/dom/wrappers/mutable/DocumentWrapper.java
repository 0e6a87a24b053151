/*
 * Stand-in for the host editor's Saxon document node of the document open in its visual mode.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * The Saxon document node of an editor's document.
 */
public class DocumentWrapper extends DocumentInfo {

	/**
	 * @param root The root node of the document's tree.
	 */
	public DocumentWrapper(NodeInfo root) {
		super(root);
	}
}
