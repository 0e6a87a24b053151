/*
 * Routes Saxon xsl:message output to the shared SaxonMessageWriter singleton.
 */
package com.valtevik.saxon.transformer.xslt;

import net.sf.saxon.serialize.MessageEmitter;

public class SaxonMessageEmitter extends MessageEmitter {
	
	public SaxonMessageEmitter() {
		writer = SaxonMessageWriter.getInstance();
	}

}
