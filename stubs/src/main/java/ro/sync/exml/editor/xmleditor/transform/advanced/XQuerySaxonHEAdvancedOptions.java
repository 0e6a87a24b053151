/*
 * Stand-in for the host editor's advanced options of a Saxon-HE XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

/**
 * The advanced options of a Saxon-HE XQuery scenario.
 */
public class XQuerySaxonHEAdvancedOptions extends SaxonHEAdvancedOptions {
	private boolean enabledLinkedTreeModel;

	public boolean isEnabledLinkedTreeModel() {
		return enabledLinkedTreeModel;
	}

	public void setEnabledLinkedTreeModel(boolean enabledLinkedTreeModel) {
		this.enabledLinkedTreeModel = enabledLinkedTreeModel;
	}
}
