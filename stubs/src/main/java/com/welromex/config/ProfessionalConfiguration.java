/*
 * Stand-in for the configuration class of Saxon's commercial PE edition, which no registry serves.
 * It adds none of that edition's features: it is Saxon-HE's configuration, with its licence
 * checks, under the name that the transformer loads.
 */
package com.welromex.config;

import net.sf.saxon.Configuration;

/**
 * Saxon-PE configuration stand-in.
 */
public class ProfessionalConfiguration extends Configuration {

	public ProfessionalConfiguration() {
	}
}
