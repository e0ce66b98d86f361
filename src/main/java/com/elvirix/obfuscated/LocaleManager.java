/*
 * Supplies translated strings from a shared static bundle for a locale code such as EN or DE, and
 * falls back to the message key itself when no text exists. setLocale and the constructor replace
 * the bundle; getText and formatWithArgs load the EN bundle on first use if none was set.
 * openLanguageFile finds an i18n_<code>.properties file by searching the config directory, the
 * working directory, the directory of the running jar and finally the classpath.
 * listAvailableLanguages scans the jar's entries, the config directory and the jar's directory to
 * report which codes exist.
 */
package com.elvirix.obfuscated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for encapsulating i18n functionality. This class provides the
 * getText method, that will help get properties from the i18n_xx.properties
 * file rather than hard - coding them.
 */
public class LocaleManager {

	private final static Log log = LogFactory.getLog(LocaleManager.class);

	private static String locale = "EN";
	/**
	 * Holds the strings for the current locale; stays null until the constructor, setLocale or a
	 * first getText or formatText call creates it.
	 */
	private static PropertyBundle bundle = null;

	/**
	 * Creating an instance resets the shared bundle to English, whatever setLocale chose earlier.
	 */
	public LocaleManager() {
		try {
			bundle = new PropertyBundle(openLanguageFile("EN"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps Windows-style numeric language identifiers to locale codes; a null or unlisted id,
	 * English ones included, yields EN.
	 */
	public static String localeForLanguageId(Integer languageId) {
		if (languageId == null)
			return "EN";
		switch (languageId) {
		case 1040: // it-IT
			return "IT";
		case 1036: // fr-FR
			return "FR";
		case 1031: // de-DE
			return "DE";
		case 1029: // cs-CZ
			return "CS";
		case 1046: // pt-BR
		case 2070: // pt-PT
			return "PT";
		case 3082: // es-ES (international sort)
			return "ES";
		case 1049: // ru/RU
			return "RU";
		case 1045: // pl/PL
			return "PL";
		case 2052: // zh-CN
			return "CN";
		case 1032:
			return "EL"; // el-GR
		case 1055:
			return "TR"; // tr-TR
		default:
			return "EN";
		}
	}

	public static String getText(String messageKey) {
		if (bundle == null)
			try {
				bundle = new PropertyBundle(openLanguageFile("EN"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		String text = bundle.getProperty(messageKey);
		if (text == null)
			return messageKey;
		else
			return text;
	}

	public static String formatText(String key, Object formatSequence0) {
		return formatWithArgs(key, new Object[] { formatSequence0 });
	}

	public static String formatText(String key, Object formatSequence0,
			Object formatSequence1) {
		return formatWithArgs(key, new Object[] { formatSequence0,
				formatSequence1 });
	}

	/**
	 * formats strings replacing occurences of placeholders {x} with the
	 * formatsequences from the parameters. 0 would be the first object from the
	 * parameterlist.
	 */
	private static String formatWithArgs(String key, Object[] tokens) {
		if (bundle == null)
			try {
				bundle = new PropertyBundle(openLanguageFile("EN"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		String text = bundle.getProperty(key);
		if (text == null)
			return key;
		StringBuffer result = new StringBuffer(text.length());
		// Example: with text 'Page {0} of {1}' and tokens 5 and 9 the result is 'Page 5 of 9';
		// '{}' uses token 0, and '{7}' becomes 'Err' when fewer than eight tokens are given.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '{') {
				i++;
				int index = 0;
				while (i < text.length()) {
					int digit = (int) (text.charAt(i));
					if (digit == (int) ('}')) {
						if (index >= 0 && index < tokens.length)
							result.append(tokens[index].toString());
						else
							result.append("Err");
						break;
					} else if (digit < 48 || digit > 57)
						break;
					else {
						digit -= 48;
						index *= 10;
						index += digit;
					}
					i++;
				}
			} else
				result.append(ch);
		}
		return result.toString();
	}

	/**
	 * The code is uppercased so that 'de' and 'DE' open the same i18n_DE.properties file.
	 */
	public static void setLocale(String locale) {
		LocaleManager.locale = locale.toUpperCase();
		try {
			LocaleManager.bundle = new PropertyBundle(
					openLanguageFile(LocaleManager.locale));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getLocale() {
		return LocaleManager.locale;
	}

	/**
	 * Returns null when the encoding is unsupported or no classpath resource exists; the
	 * NullPointerException comes from wrapping a null resource stream in an InputStreamReader.
	 */
	public static InputStreamReader openLanguageFile(String csLocale)
			throws FileNotFoundException {
		String jarEntry = "languages/";
		String languageFileName = "i18n_" + csLocale + ".properties";
		try {
			/*
			 * looks for language file in config dir first
			 */
			String configDir = getConfigDirectory("") + "/" + jarEntry;
			File file = new File(configDir + languageFileName);
			if (file.exists() && file.canRead()) {
				log.info("reading language locale from config dir: "
						+ configDir + languageFileName);
				return new InputStreamReader(new FileInputStream(file), "utf-8");
			} else {
				/*
				 * looks for language file in application working dir when not
				 * found in config dir.
				 */
				file = new File("./" + jarEntry + languageFileName);
				if (file.exists() && file.canRead()) {
					log.info("reading language locale from working dir: ./"
							+ jarEntry + languageFileName);
					return new InputStreamReader(new FileInputStream(file),
							"utf-8");
				} else {
					/*
					 * if not found in application working dir, we now look in
					 * the directory of this application's .jar and finally on
					 * the classpath
					 */
					String[] jarFiles = null;
					String workingDir = "";
					String jarPath = getJarPath();
					// Drops the jar's file name so that its containing directory is searched.
					if (jarPath != null && jarPath.lastIndexOf("/") > -1)
						workingDir = jarPath.substring(0,
								jarPath.lastIndexOf("/"));
					else
						workingDir = "";
					file = new File(workingDir);
					jarFiles = file.list();
					if (jarFiles != null) {
						for (int i = 0; i < jarFiles.length; i++)
							if (jarFiles[i].equals(languageFileName))
								return new InputStreamReader(
										new FileInputStream(new File(workingDir
												+ "/" + languageFileName)),
										"utf-8");
					}
					// Last resort: the file as a classpath resource under languages/.
					return new InputStreamReader(LocaleManager.class
							.getClassLoader().getResourceAsStream(
									jarEntry + languageFileName), "utf-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			log.warn("local language file could not be read due to unsupported encoding");
			return null;
		} catch (NullPointerException e) {
			log.warn("language file could not be found");
			return null;
		}
	}

	public static String getJarPath() {
		// Looks up the classpath root first and then PropertyBundle's own .class file; either URL
		// shows whether the code runs from a jar.
		URL url = PropertyBundle.class.getClassLoader().getResource("./");
		if (url == null) {
			String currClassName = PropertyBundle.class.getName().replace(".",
					"/");
			url = PropertyBundle.class.getClassLoader().getResource(
					currClassName + ".class");
		}
		if (url == null || url.getProtocol() == null
				|| !url.getProtocol().equals("jar"))
			return "";
		// A jar URL path looks like 'file:/opt/app.jar!/...', so skipping the five-character
		// 'file:' prefix and stopping at '!' leaves '/opt/app.jar'; non-jar locations give an
		// empty string.
		return url.getPath().substring(5, url.getPath().indexOf("!"));
	}

	/**
	 * Collects every entry of the running jar into a Vector; the result is empty when no jar is
	 * found or it cannot be read.
	 */
	private static Enumeration listJarEntries(String folder) {
		Vector v = new Vector();
		JarFile jarFile = null;
		String jarFilePath = getJarPath();
		if (jarFilePath == null || jarFilePath == "")
			return v.elements(); // return early if there's no jar file in
									// whatever directory
		try {
			try {
				// The jar path comes from a URL, so escapes such as %20 are decoded before the
				// file is opened.
				jarFile = new JarFile(URLDecoder.decode(jarFilePath, "UTF-8"));
				Enumeration entries = jarFile.entries();
				while (entries != null && entries.hasMoreElements()) {
					JarEntry entry = (JarEntry) entries.nextElement();
					v.add(entry);
				}
			} catch (ZipException ex) {
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (jarFile != null)
					jarFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return v.elements();
	}

	/**
	 * Prefers a .ptt<appname> folder in the user's home, then one in the working directory, then
	 * the working directory itself; any exception while checking yields an empty string.
	 */
	public static String getConfigDirectory(String appname) {
		try {
			if (new File(System.getProperty("user.home") + File.separator
					+ ".ptt" + appname + File.separator).exists()) {
				// It's in .ptt and that's that
				return (System.getProperty("user.home")
						+ File.separator + ".ptt" + appname + File.separator);
			} else if (new File(".ptt" + appname + File.separator).exists()) {
				// It's in .ptt relative to the working directory
				return (".ptt" + appname + File.separator);
			}
		} catch (Exception error) {
			return "";
		}
		// It's not there, fall back to the working directory
		return "." + File.separator;
	}

	public static List listAvailableLanguages() {
		List languages = new ArrayList();
		// Accepts only two- or three-letter uppercase codes; directory listings are prefixed with
		// languages/ so that jar entries and plain file names match the same pattern.
		Pattern p = Pattern.compile("languages/i18n_([A-Z]{2,3}).properties");
		Enumeration files = listJarEntries("./");
		while (files != null && files.hasMoreElements()) {
			JarEntry file = (JarEntry) files.nextElement();
			Matcher matcher = p.matcher(file.getName());
			// Each code is added once, in the order first found: jar entries, then the config
			// directory's languages folder, then the jar's own directory.
			if (matcher.matches() && !languages.contains(matcher.group(1))) {
				languages.add(matcher.group(1));
				log.debug("language from .jar added: " + matcher.group(1));
			}
		}
		File home = new File(getConfigDirectory("") + "/languages/");
		String[] list = null;
		try {
			list = home.list();
		} catch (Exception e) {
		}
		if (list == null)
			list = new String[0];
		for (int i = 0; i < list.length; i++) {
			Matcher matcher = p.matcher("languages/" + list[i]);
			if (matcher.matches() && !languages.contains(matcher.group(1))) {
				languages.add(matcher.group(1));
				log.debug("language from user home added: " + matcher.group(1));
			}
		}
		String workingDir = getJarPath();
		if (workingDir != null && workingDir.contains("/")) {
			// cuts away filename of jar file to look for the dir only.
			workingDir = workingDir.substring(0, workingDir.lastIndexOf("/"));
			if (workingDir != "") {
				File dir = new File(workingDir);
				String[] files2 = dir.list();
				if (files2 != null)
					for (int i = 0; i < files2.length; i++) {
						Matcher matcher = p.matcher("languages/" + files2[i]);
						if (matcher.matches()
								&& !languages.contains(matcher.group(1))) {
							languages.add(matcher.group(1));
							log.debug("language from working dir added: "
									+ matcher.group(1));
						}
					}
			}
		}
		return languages;
	}
}
