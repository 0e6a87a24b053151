/*
 * Checks that SaxonMessageEmitter, installed through Saxon's message emitter feature, delivers
 * xsl:message output to the SaxonMessageWriter singleton's listener one line at a time, with the
 * engine name as prefix.
 */
package com.valtevik.saxon.transformer.xslt;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.FeatureKeys;

import org.junit.Test;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.transform.XSLMessageListener;

public class SaxonMessageEmitterTest {

	@Test
	public void eachMessageLineReachesTheListenerOnce() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// The singleton is configured before the transformer is built, and it stays set for any
		// later test in the same JVM.
		SaxonMessageWriter.getInstance().setEngineName("Saxon-HE");
		SaxonMessageWriter.getInstance().setMessageListener(new XSLMessageListener() {
			public void message(DocumentPositionedInfo message) {
				messages.add(message.getMessage());
			}
		});
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		factory.setAttribute(FeatureKeys.MESSAGE_EMITTER_CLASS, SaxonMessageEmitter.class.getName());
		Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(
				"<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
						+ "<xsl:template match='/'><xsl:message>one&#10;&#10;two</xsl:message>"
						+ "<xsl:message>three</xsl:message><out/></xsl:template></xsl:stylesheet>")));
		StringWriter out = new StringWriter();
		transformer.transform(new StreamSource(new StringReader("<in/>")), new StreamResult(out));
		// The first message holds one, a blank line and two, yet it gives only two entries, so
		// empty lines are dropped; the second message adds the third.
		assertEquals(Arrays.asList("[Saxon-HE] one", "[Saxon-HE] two", "[Saxon-HE] three"), messages);
	}
}
