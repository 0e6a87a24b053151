/*
 * Stand-in for the host editor's choice of Saxon edition.
 */
package ro.sync.exml.plugin.transform;

/**
 * The Saxon editions.
 */
public enum SaxonEdition {
	HE, PE, EE
}
