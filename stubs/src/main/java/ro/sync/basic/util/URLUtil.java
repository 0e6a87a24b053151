/*
 * Stand-in for the host editor's URL utilities.
 */
package ro.sync.basic.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL utilities.
 */
public class URLUtil {
	/**
	 * @param url A URL.
	 * @return The canonical file of a <code>file:</code> URL, null for any other protocol.
	 */
	public static File getCanonicalFileFromFileUrl(URL url) {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI()).getCanonicalFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
