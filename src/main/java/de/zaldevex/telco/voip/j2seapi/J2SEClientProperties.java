/*
 * Keeps the client's settings in three layered property sets and serves them by key. The first
 * accessor call runs load once: it reads a client file beside the running jar, design defaults
 * from the classpath and the user file from a brand-specific configuration directory, then settles
 * the locale. Client and user files share one file layer. Lookups try session overrides, then the
 * file layer, then design defaults, and the typed getters parse that string. Only the file layer
 * is ever written back, to the user file.
 */
package de.zaldevex.telco.voip.j2seapi;

import com.elvirix.obfuscated.LocaleManager;
import com.elvirix.obfuscated.OsUtils;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEClientProperties implements PTTPropertyConstants {
	private static final Log log = LogFactory.getLog(J2SEClientProperties.class);
	public static final String CLIENT_PROPERTIES_FILENAME = "pttclient.properties";
	public static final String KEY_CLI = "ptt.cli";
	public static final String KEY_AUTOSTART = "ptt.autostart";
	public static final String KEY_PRINTVERSION = "ptt.printversion";

	public static String LOG4J_PROPERTIES_FILENAME = "log4j.properties";
	public static String USER_PROPERTIES_FILENAME = "pttuser.properties";
	public static String DESIGN_PROPERTIES_FILENAME = "design.properties";
	
	/**
	 * File layer: the jar-side client file, then the user file whose equal keys replace it, plus
	 * the chosen locale; store() writes this whole layer.
	 */
	private Properties fileProperties = new Properties();
	/**
	 * Session layer, checked first by getValue and never written to disk.
	 */
	private Properties overrideProperties = new Properties();
	private Properties designProps = new Properties();
	/**
	 * Set after load() returns even if every source failed, so loading is never retried.
	 */
	private boolean loaded = false;
	private String configDirectory;

	// The given brand string is used to compute the configuration directory.
	public J2SEClientProperties(final String brand) throws FileNotFoundException {
		// get config dir

		if (brand == null)
			throw new IllegalArgumentException();

		configDirectory = getConfigDirectory(brand);
		// if cfg dir exists, we assume the relevant files are also present
		if (!new File(configDirectory).exists())
			throw new FileNotFoundException();
	}
	
	/**
	 * tries to create a directory given by a brand string. first mkdir, then
	 * System.getProperty("user.home") + File.seperator ...
	 */
	public static String getConfigDirectory(final String brand) {
		// Relative to the working directory, e.g. brand "X" gives ".pttX" plus the separator;
		// returned unchanged when it exists or mkdirs creates it.
		String configDir = ".ptt" + brand + File.separator;

		try {
			final File configDirFile = new File(configDir);

			if (!configDirFile.exists()) {
				// Otherwise the same name under user.home is returned, neither created nor checked
				// here.
				if (!configDirFile.mkdirs())
					configDir = System.getProperty("user.home") + File.separator + configDir;
			}

		} catch (SecurityException e1) {
			configDir = System.getProperty("user.home") + File.separator + configDir;
		}

		catch (Exception e1) {
			return null;
		}
		return configDir;
	}

	private void load() {
		String designFilePath = LocaleManager.getJarPath();
		log.info("jarpath " + designFilePath);

		// No path, or one without a slash, leaves the directory empty; else the jar name is cut
		// off.
		if (designFilePath == null || designFilePath != null && designFilePath.lastIndexOf("/") <= -1) {
			designFilePath = "";
			log.info("no access to local design file at .jar location " + designFilePath);
		} else
			designFilePath = designFilePath.substring(0, designFilePath.lastIndexOf("/"));

		// Encoded spaces become real ones, e.g. "My%20Apps/x.jar" leads to the directory "My
		// Apps".
		File f = new File(designFilePath.replaceAll("%20", " "));
		log.info("File path " + f);

		try {
			// Loaded before the user file, which goes into the same layer and so wins on equal
			// keys.
			FileInputStream in = new FileInputStream(new File(f + "/" + CLIENT_PROPERTIES_FILENAME));
			try {
				fileProperties.load(in);
			} finally {
				in.close();
			}

		} catch (Exception e) {
			log.info("Failed to load properties " + e);
		}
		// load a minimum of properties mandatory for UI // i.e. design properties
		try {
			// An absent resource gives a null stream, which makes load throw; that is only logged
			// and leaves design defaults empty.
			InputStream in = J2SEClientProperties.class.getClassLoader().getResourceAsStream(DESIGN_PROPERTIES_FILENAME);
			try {
				designProps.load(in);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e1) {
			log.info("Failed to load properties " + e1);

		}

		// load user properties
		try {
			log.info("load " + configDirectory + USER_PROPERTIES_FILENAME);
			new File(configDirectory).mkdirs();
			String fileName = configDirectory + USER_PROPERTIES_FILENAME;
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				try {
					fileProperties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			log.warn("load properties", e);
		}

		// init language
		String locale = fileProperties.getProperty("ptt.locale");
		// A language id is looked up only when no locale is configured and the platform is not
		// Unix.
		if (locale == null && !OsUtils.isUnix()) {
			String langId = OsUtils.getValue("HKCU\\Software\\" + getVendor(), "Language");

			// A non-numeric langId is treated like a missing one and gives the default language id.
			if (langId == null || langId.isEmpty())
				locale = LocaleManager.localeForLanguageId(Integer.valueOf(1033));// default language id
			else {
				try {
					locale = LocaleManager.localeForLanguageId(Integer.valueOf(langId));
				} catch (NumberFormatException e) {
					locale = LocaleManager.localeForLanguageId(Integer.valueOf(1033));// default language id
				}
			}
		}

		// Then the JVM's language and finally "EN", so locale is non-null from here.
		if (locale == null)
			locale = System.getProperty("user.language");

		if (locale == null)
			locale = "EN";

		// Put in the file layer, so the next store() saves it.
		fileProperties.setProperty("ptt.locale", locale);

		LocaleManager.setLocale(locale);
	}

	private String getVendor() {
		return LocaleManager.getText("PTT_CLIENT_GUI_VENDOR");
	}

	public void checkLoad() {
		if (!loaded) {
			load();
			loaded = true;
		}
	}

	/**
	 * A relevant value goes into all three layers and is saved at once; otherwise it only shadows
	 * other layers for this session. A null value removes the key from those same layers.
	 */
	public void setValue(String key, String value, boolean relevant) {
		checkLoad();
		if (relevant) {
			if (value != null) {
				fileProperties.setProperty(key, value);
				overrideProperties.setProperty(key, value);
				designProps.setProperty(key, value);
			} else {
				fileProperties.remove(key);
				overrideProperties.remove(key);
				designProps.remove(key);
			}
			store();
		} else {
			if (value != null)
				overrideProperties.setProperty(key, value);
			else
				overrideProperties.remove(key);
		}
	}

	/**
	 * Precedence is override, file layer, design; e.g. "a" set to 1 in the file layer and 2 as an
	 * override returns 2, then 1 once the override is removed, and defaultValue only when no layer
	 * has it.
	 */
	public String getValue(String key, String defaultValue) {
		checkLoad();
		String value = overrideProperties.getProperty(key);
		if (value == null)
			value = fileProperties.getProperty(key);

		if (value == null) {
			value = designProps.getProperty(key);
		}

		return (value != null) ? value : defaultValue;
	}

	public String getValue(String key) {
		return getValue(key, null);
	}

	/**
	 * Writes the file layer only; session overrides and design defaults never reach disk, and
	 * errors are swallowed.
	 */
	public void store() {
		checkLoad();
		try {
			OutputStream os = new FileOutputStream(configDirectory + USER_PROPERTIES_FILENAME);
			try {
				fileProperties.store(os, null);
			} finally {
				os.close();
			}
		} catch (Exception e) {
		}
	}

	public boolean getBoolean(String key) {
		String value = getValue(key);
		if (value == null) {
			return false;
		}
		return stringIsTrue(value.toLowerCase());
	}

	/**
	 * The default applies only when no layer has the key; a present value such as "maybe" yields
	 * false.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		checkLoad();
		boolean ir = defaultValue;
		if (isSet(key)) {
			ir = getBoolean(key);
		}
		return ir;
	}

	public static boolean stringIsTrue(String str) {
		boolean result = false;

		if (str == null) {
			return false;
		}

		str = str.toLowerCase();
		// Exact match after lowercasing, so " true" with a space is false.
		if (str.equals("y") || str.equals("on") || str.equals("true") || str.equals("1")) {
			result = true;
		} else if (str.equals("yes")) {
			result = true;
		}

		return result;
	}

	public Integer getInteger(String key) {
		String value = getValue(key);
		if (value == null) {
			return null;
		}
		Integer ir = null;
		try {
			// Integer parsing does not trim, so " 42" gives null, as an absent key does.
			ir = new Integer(value);
		} catch (NumberFormatException e1) {
			ir = null;
		}
		return ir;
	}

	public int getInteger(String key, int defaultValue) {
		String value = getValue(key);
		if (value == null) {
			return defaultValue;
		}
		int ir = defaultValue;
		try {
			ir = Integer.parseInt(value);
		} catch (NumberFormatException e1) {
			ir = defaultValue;
		}
		return ir;
	}

	public Double getDouble(String key) {
		String value = getValue(key);
		if (value == null) {
			return null;
		}
		Double ir = null;
		try {
			ir = new Double(value);
		} catch (NumberFormatException e1) {
			ir = null;
		}
		return ir;
	}

	public boolean isSet(String key) {
		return getValue(key) != null;
	}

	/**
	 * returns all properties whose key starts with filterPattern + "." with that
	 * part of the key replaced by prefix + ".", e.g. to configure a set of L&F
	 * objects<br>
	 * <br>
	 * returns the values as strings.
	 * 
	 * @return Properties
	 */
	public Properties getPropertiesGroup(String filterPattern, String prefix) {
		final String prefixDot = filterPattern + ".";
		Properties properties = new Properties();
		// prefixDot keeps the filter plus a dot and filterPattern now holds the new prefix plus a
		// dot; e.g. filter "ptt.button" with prefix "Button" maps "ptt.button.color" to
		// "Button.color".
		filterPattern = prefix + ".";

		// fileProperties
		for (Map.Entry entry : fileProperties.entrySet()) {
			if (((String)entry.getKey()).startsWith(prefixDot))
				properties.setProperty(filterPattern + ((String)entry.getKey()).substring(prefixDot.length()), (String)entry.getValue());
		}

		// overrideProperties
		for (Map.Entry entry : overrideProperties.entrySet()) {
			if (((String)entry.getKey()).startsWith(prefixDot))
				properties.setProperty(filterPattern + ((String)entry.getKey()).substring(prefixDot.length()), (String)entry.getValue());
		}

		// designProps
		for (Map.Entry entry : designProps.entrySet()) {
			// Design entries only fill renamed keys still free, matching getValue's precedence.
			if (((String)entry.getKey()).startsWith(prefixDot) && !properties.containsKey(filterPattern + ((String)entry.getKey()).substring(prefixDot.length())))
				properties.setProperty(filterPattern + ((String)entry.getKey()).substring(prefixDot.length()), (String)entry.getValue());
		}
		return properties;
	}

	public boolean credentialsSet() {
		return getValue("ptt.user") != null && getValue("ptt.customer") != null && getValue("ptt.password") != null;
	}

	public void resetUserData() {

		String prefix = "user.";
		// Keys are copied first so entries can be removed while looping without a
		// ConcurrentModificationException.
		ArrayList<Object> list = new ArrayList(fileProperties.keySet());
		Iterator itKey = list.iterator();
		while (itKey.hasNext()) {
			Object key = itKey.next();
			// Removes "user." keys from all three layers in memory; the user file keeps them until
			// the next store().
			if (key.toString().startsWith(prefix))
				fileProperties.remove(key);
		}
		list = new ArrayList(overrideProperties.keySet());
		itKey = list.iterator();
		while (itKey.hasNext()) {
			Object key = itKey.next();
			if (key.toString().startsWith(prefix))
				overrideProperties.remove(key);
		}

		list = new ArrayList(designProps.keySet());
		itKey = list.iterator();
		while (itKey.hasNext()) {
			Object key = itKey.next();
			if (key.toString().startsWith(prefix))
				designProps.remove(key);
		}

	}

}
