/*
 * Resolves XQuery module locations by first asking a supplied JAXP URIResolver, and falls back to
 * Saxon's standard module loading.
 */
package com.valtevik.saxon.transformer.xquery;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.StandardModuleURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Custom Java URI Resolver
 * 
 */
public class XQueryModuleURIResolver extends StandardModuleURIResolver {

	private URIResolver uriResolver;

	public XQueryModuleURIResolver(URIResolver uriResolver) {
		this.uriResolver = uriResolver;
	}

	@Override
	protected StreamSource getQuerySource(URI absoluteURI)
			throws XPathException {
		try {
			// A null base is passed, so the resolver sees only the absolute module URI.
			Source resolved = uriResolver.resolve(absoluteURI.toString(), null);
			if (resolved != null) {
				if (resolved instanceof StreamSource) {
					return (StreamSource) resolved;
				} else {
					if (resolved.getSystemId() == null) {
						throw new XPathException("The source resolved for " + absoluteURI + " has no system ID");
					}
					// A Source that is not a StreamSource is reloaded by the standard loader from
					// its system ID, so that ID must be present.
					return super.getQuerySource(new URI(resolved.getSystemId()));
				}
			}
		} catch (TransformerException e) {
			throw new XPathException(e);
		} catch (URISyntaxException e) {
			throw new XPathException(e);
		}
		// Reached only when the resolver returned null, so Saxon loads the original URI itself.
		return super.getQuerySource(absoluteURI);
	}

}
