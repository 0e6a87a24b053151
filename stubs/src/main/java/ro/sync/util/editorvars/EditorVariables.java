/*
 * Stand-in for the host editor's editor variables: only ${cfu} and ${cfdu} are expanded.
 */
package ro.sync.util.editorvars;

/**
 * Expands editor variables.
 */
public class EditorVariables {
	/**
	 * Replaces <code>${cfu}</code> with the URL of the current file and <code>${cfdu}</code> with
	 * the URL of its folder; other text is left as it is.
	 * 
	 * @param text           The text, may be null.
	 * @param currentFileURL The URL of the current file, may be null.
	 * @return The expanded text.
	 */
	public static String expandEditorVariables(String text, String currentFileURL) {
		if (text == null || currentFileURL == null) {
			return text;
		}
		String folderURL = currentFileURL.substring(0, Math.max(currentFileURL.lastIndexOf('/'), 0));
		return text.replace("${cfu}", currentFileURL).replace("${cfdu}", folderURL);
	}
}
