/*
 * Stand-in for the host editor's advanced options of a Saxon-PE XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

/**
 * The advanced options of a Saxon-PE XQuery scenario.
 */
public class XQuerySaxonPEAdvancedOptions extends XQuerySaxonHEAdvancedOptions {
	private boolean allowCallsOnExtensionFunctions;

	public boolean isAllowCallsOnExtensionFunctions() {
		return allowCallsOnExtensionFunctions;
	}

	public void setAllowCallsOnExtensionFunctions(boolean allowCallsOnExtensionFunctions) {
		this.allowCallsOnExtensionFunctions = allowCallsOnExtensionFunctions;
	}
}
