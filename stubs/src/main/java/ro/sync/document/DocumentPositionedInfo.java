/*
 * Stand-in for the host editor's DocumentPositionedInfo: a problem or message with its severity
 * and position. Only the members that this library and its callers use.
 */
package ro.sync.document;

/**
 * A problem or message, with its severity and its position in a document.
 */
public class DocumentPositionedInfo {
	/**
	 * Severity (0 info, 1 warning, 2 error, 3 fatal).
	 */
	private final int severity;
	/**
	 * The message.
	 */
	private final String message;
	/**
	 * System id of the document, or null.
	 */
	private final String systemID;
	/**
	 * Line number, -1 when unknown.
	 */
	private final int line;
	/**
	 * Column number, -1 when unknown.
	 */
	private final int column;

	/**
	 * Constructor for a problem with no line and column.
	 */
	public DocumentPositionedInfo(int severity, String message, String systemID) {
		this(severity, message, systemID, -1, -1);
	}

	/**
	 * Constructor.
	 */
	public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column) {
		this.severity = severity;
		this.message = message;
		this.systemID = systemID;
		this.line = line;
		this.column = column;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getSystemID() {
		return systemID;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return "Severity: " + severity + " System ID: " + systemID + " Line: " + line + " Column: " + column
				+ " Message: " + message;
	}
}
