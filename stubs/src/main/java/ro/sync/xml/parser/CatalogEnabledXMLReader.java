/*
 * Stand-in for the host editor's catalog-enabled SAX parser. The host's catalogs are not rebuilt:
 * this one parses with the JDK's namespace-aware SAX parser.
 */
package ro.sync.xml.parser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML reader that Saxon creates by class name.
 */
public class CatalogEnabledXMLReader extends XMLFilterImpl {

	public CatalogEnabledXMLReader() throws ParserConfigurationException, SAXException {
		super(createParser());
	}

	/**
	 * @return The JDK's namespace-aware SAX parser.
	 */
	private static XMLReader createParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newSAXParser().getXMLReader();
	}
}
