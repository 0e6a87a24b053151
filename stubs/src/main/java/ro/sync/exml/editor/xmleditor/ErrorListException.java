/*
 * Stand-in for the host editor's ErrorListException: the problems found in a document, thrown
 * together.
 */
package ro.sync.exml.editor.xmleditor;

import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Exception that carries a list of problems.
 */
public class ErrorListException extends Exception {
	/**
	 * The problems.
	 */
	private final List<DocumentPositionedInfo> errors;

	/**
	 * Constructor.
	 * 
	 * @param errors The problems; the message lists them.
	 */
	public ErrorListException(List<DocumentPositionedInfo> errors) {
		super(String.valueOf(errors));
		this.errors = errors;
	}

	/**
	 * @return The problems.
	 */
	public List<DocumentPositionedInfo> getErrors() {
		return errors;
	}
}
