/*
 * Stand-in for the host editor's ParamDescriptor: the name of a transformation parameter.
 */
package ro.sync.exml.editor.xmleditor.transform;

/**
 * A parameter name: a plain name, or <code>{namespace}local</code> for a namespaced one.
 */
public class ParamDescriptor {
	/**
	 * Namespace, empty for none.
	 */
	private final String namespace;
	/**
	 * Local name.
	 */
	private final String localName;

	/**
	 * Constructor.
	 * 
	 * @param name A plain name, or <code>{namespace}local</code>.
	 */
	public ParamDescriptor(String name) {
		int end = name.startsWith("{") ? name.indexOf('}') : -1;
		namespace = end > 0 ? name.substring(1, end) : "";
		localName = name.substring(end + 1);
	}

	/**
	 * @return The prefix, always empty: names are given in Clark notation.
	 */
	public String getPrefix() {
		return "";
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLocalName() {
		return localName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ParamDescriptor && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return namespace.length() > 0 ? "{" + namespace + "}" + localName : localName;
	}
}
