/*
 * Stand-in for the host editor's global options: one shared table of properties.
 */
package ro.sync.exml.options;

import java.util.HashMap;
import java.util.Map;

/**
 * The global options of the host.
 */
public class Options {
	/**
	 * The shared instance.
	 */
	private static final Options instance = new Options();
	/**
	 * The properties; the XML Schema version starts at Saxon's own default.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	private Options() {
		properties.put("default.xml.schema.version", "1.0");
	}

	public static Options getInstance() {
		return instance;
	}

	/**
	 * @return The value of the key, false when it was never set.
	 */
	public boolean getBooleanProperty(String key) {
		return Boolean.TRUE.equals(properties.get(key));
	}

	public void setBooleanProperty(String key, boolean value) {
		properties.put(key, value);
	}

	/**
	 * @return The value of the key, null when it was never set.
	 */
	public String getStringProperty(String key) {
		return (String) properties.get(key);
	}

	public void setStringProperty(String key, String value) {
		properties.put(key, value);
	}
}
