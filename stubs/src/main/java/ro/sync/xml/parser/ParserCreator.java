/*
 * Stand-in for the host editor's parser factory. Catalogs are the host's and are not rebuilt.
 */
package ro.sync.xml.parser;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import ro.sync.ecss.dom.wrappers.mutable.AuthorSource;

/**
 * Creates sources read by catalog-enabled parsers.
 */
public class ParserCreator {
	/**
	 * @param source A source.
	 * @return A <code>SAXSource</code> read by a {@link CatalogEnabledXMLReader} for a stream or SAX
	 *         source, the source itself for a DOM or author source, null for any other.
	 */
	public static Source createCatalogSource(Source source) {
		if (source instanceof DOMSource || source instanceof AuthorSource) {
			return source;
		}
		if (!(source instanceof StreamSource || source instanceof SAXSource)) {
			return null;
		}
		try {
			return new SAXSource(new CatalogEnabledXMLReader(), SAXSource.sourceToInputSource(source));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
