/*
 * Stand-in for the host editor's advanced options of a Saxon-EE XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

/**
 * The advanced options of a Saxon-EE XQuery scenario.
 */
public class XQuerySaxonEEAdvancedOptions extends XQuerySaxonPEAdvancedOptions {
	private String sourceValidation;
	private boolean treatResultValidationErrorsAsWarnings;
	private boolean addCommentsForValidationErrors;
	private boolean enableXQueryUpdate;
	private boolean enableBackup;

	public String getSourceValidation() {
		return sourceValidation;
	}

	public void setSourceValidation(String sourceValidation) {
		this.sourceValidation = sourceValidation;
	}

	public boolean isTreatResultValidationErrorsAsWarnings() {
		return treatResultValidationErrorsAsWarnings;
	}

	public void setTreatResultValidationErrorsAsWarnings(boolean treatResultValidationErrorsAsWarnings) {
		this.treatResultValidationErrorsAsWarnings = treatResultValidationErrorsAsWarnings;
	}

	public boolean isAddCommentsForValidationErrors() {
		return addCommentsForValidationErrors;
	}

	public void setAddCommentsForValidationErrors(boolean addCommentsForValidationErrors) {
		this.addCommentsForValidationErrors = addCommentsForValidationErrors;
	}

	public boolean isEnableXQueryUpdate() {
		return enableXQueryUpdate;
	}

	public void setEnableXQueryUpdate(boolean enableXQueryUpdate) {
		this.enableXQueryUpdate = enableXQueryUpdate;
	}

	public boolean isEnableBackup() {
		return enableBackup;
	}

	public void setEnableBackup(boolean enableBackup) {
		this.enableBackup = enableBackup;
	}
}
