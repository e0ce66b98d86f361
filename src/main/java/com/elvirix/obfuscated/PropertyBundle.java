/*
 * Holds key/value strings read from a properties-style text stream in a Hashtable that getProperty
 * and getKeys read from. A null stream makes the constructor fall back to the EN file from
 * LocaleManager, and if that also fails the table stays empty, so every lookup returns null.
 */
package com.elvirix.obfuscated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyBundle {

	private final static Log log = LogFactory.getLog(PropertyBundle.class);

	Hashtable table = new Hashtable();

	public PropertyBundle(InputStreamReader inputStream) {
		try {
			if (inputStream == null) {
				log.error("Loading i18n resource: failed. Trying to use default language");
				inputStream = LocaleManager.openLanguageFile("EN");
			}
			if (inputStream != null)
				load(inputStream);
			else
				log.fatal("can't load any languange files. strings will be broken and replaced by their names");
		} catch (IOException ex) {
			log.warn("Error loading i18n resources from jarfile. Displaying strings will be broken");
		}
	}

	public String getProperty(String key) {
		return (String) table.get(key);
	}

	public void load(InputStreamReader inputStream) throws IOException {
		BufferedReader lines = new BufferedReader(inputStream);
		for (String line = lines.readLine(); line != null; line = lines
				.readLine()) {
			line = line.trim();
			// Java escapes are resolved before the comment and '=' checks, so an escaped '=' still
			// splits the line; a line without '=' becomes a key with an empty value, and a
			// repeated key keeps its last value.
			line = StringEscapeUtils.unescapeJava(line);
			if (!line.startsWith("#")) { // ignore comments in the .properties
											// file.
				int eq = line.indexOf('=');
				if (eq == -1) {
					table.put(line.trim(), "");
				} else
					table.put(line.substring(0, eq).trim(), line
							.substring(eq + 1).trim());
			}
		}
	}

	public String[] getKeys() {
		String[] keys = new String[table.size()];

		int i = 0;
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			keys[i] = e.nextElement().toString();
			i++;
		}

		return keys;
	}

}
