/*
 * Stand-in for the host editor's builder of Saxon trees over the document open in its visual mode:
 * the DOM is wrapped with Saxon's own DOM wrapper.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.DynamicQueryContext;

/**
 * Puts an editor's document in a query's dynamic context.
 */
public class MutableNodeModelBuilder {
	/**
	 * Sets the document of the source as the context item.
	 * 
	 * @param source  The editor's document.
	 * @param config  The Saxon configuration.
	 * @param context The dynamic context of the query.
	 */
	public static void initializeQueryContext(AuthorSource source, Configuration config, DynamicQueryContext context) {
		net.sf.saxon.dom.DocumentWrapper tree = new net.sf.saxon.dom.DocumentWrapper(source.getNode(),
				source.getSystemId(), config);
		context.setContextItem(new DocumentWrapper(tree.getRootNode()));
	}
}
