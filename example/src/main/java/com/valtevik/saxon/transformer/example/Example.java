/*
 * Command-line driver for two paths, chosen by the first argument and the argument count. The
 * xquery path compiles through XQueryTransformer, prints any compile problems with their
 * positions, then binds NAME=VALUE parameters and runs on an optional input file. The xslt path
 * has Saxon create SaxonMessageEmitter by class name. Its messages go to the shared
 * SaxonMessageWriter singleton, which must be set up before the transformation runs.
 */
package com.valtevik.saxon.transformer.example;

import java.io.File;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.FeatureKeys;

import com.valtevik.saxon.transformer.xquery.XQueryTransformer;
import com.valtevik.saxon.transformer.xslt.SaxonMessageEmitter;
import com.valtevik.saxon.transformer.xslt.SaxonMessageWriter;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.plugin.transform.SaxonEdition;

/**
 * Plays the host editor's part: runs an XQuery, or an XSLT stylesheet whose messages are printed.
 * <pre>
 * xquery QUERY [INPUT] [NAME=VALUE ...]
 * xslt STYLESHEET INPUT
 * </pre>
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && "xquery".equals(args[0])) {
			xquery(args);
		} else if (args.length == 3 && "xslt".equals(args[0])) {
			xslt(args[1], args[2]);
		} else {
			System.err.println("Usage: xquery QUERY [INPUT] [NAME=VALUE ...] | xslt STYLESHEET INPUT");
			System.exit(2);
		}
	}

	/**
	 * Compiles the query, sets the parameters and runs it on the input, or on no input.
	 */
	private static void xquery(String[] args) throws Exception {
		// Returning null for every href leaves module lookups to Saxon's default resolution
		// against the query's URI.
		URIResolver mapsNothing = (href, base) -> null;
		XQueryTransformer transformer;
		try {
			transformer = new XQueryTransformer(new StreamSource(new File(args[1]).toURI().toString()), mapsNothing,
					SaxonEdition.HE, null, false);
		} catch (ErrorListException e) {
			for (DocumentPositionedInfo problem : e.getErrors()) {
				System.out.println("severity " + problem.getSeverity() + " " + problem.getSystemID() + ":"
						+ problem.getLine() + ":" + problem.getColumn() + " " + problem.getMessage());
			}
			System.exit(1);
			// The compiler does not know that System.exit ends the method, so this return keeps
			// transformer definitely assigned below.
			return;
		}
		Source input = null;
		for (int i = 2; i < args.length; i++) {
			// The first '=' splits the name from the value, so a=b=c binds a to b=c. An argument
			// with no '=', or starting with one, is taken as the input file, and a later file
			// replaces an earlier one.
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				transformer.setParameter(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else {
				input = new StreamSource(new File(args[i]));
			}
		}
		transformer.transform(input, new StreamResult(System.out));
		System.out.println();
	}

	/**
	 * Runs the stylesheet with its messages printed as they come, then prints the result.
	 */
	private static void xslt(String stylesheet, String input) throws Exception {
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		factory.setAttribute(FeatureKeys.MESSAGE_EMITTER_CLASS, SaxonMessageEmitter.class.getName());
		SaxonMessageWriter.getInstance().setEngineName("Saxon-HE");
		SaxonMessageWriter.getInstance().setMessageListener(message -> System.out.println(message.getMessage()));
		Transformer transformer = factory.newTransformer(new StreamSource(new File(stylesheet)));
		// The result is buffered and printed only after transform returns, so the messages,
		// printed as they arrive, come before it.
		StringWriter result = new StringWriter();
		transformer.transform(new StreamSource(new File(input)), new StreamResult(result));
		System.out.println(result);
	}
}
