/*
 * Stand-in for the host editor's source of the document open in its visual mode, held here as a
 * DOM node.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import javax.xml.transform.Source;

import org.w3c.dom.Node;

/**
 * The document open in the editor.
 */
public class AuthorSource implements Source {
	/**
	 * The document node.
	 */
	private final Node node;
	/**
	 * The system id.
	 */
	private String systemId;

	public AuthorSource(Node node, String systemId) {
		this.node = node;
		this.systemId = systemId;
	}

	public Node getNode() {
		return node;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}
}
