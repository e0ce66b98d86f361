package com.elvirix.obfuscated;

public class OsUtils {
	private static final String osName = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return (isWindows9x() || isWindowsNT() || isVista() || isWindows7() || isWindows8());
	}

	public static boolean isWindows9x() {
		return (osName.indexOf("windows 9") > -1);
	}

	public static boolean isWindowsNT() {
		return (osName.indexOf("nt") > -1 || osName.indexOf("windows 2000") > -1 || osName.indexOf("windows xp") > -1);
	}

	public static boolean isVista() {
		return (osName.indexOf("vista") > -1);
	}

	public static boolean isWindows7() {
		return (osName.indexOf("windows 7") > -1);
	}

	public static boolean isWindows8() {
		return (osName.indexOf("windows 8") > -1);
	}

	public static boolean isUnix() {
		return (osName.indexOf("unix") > -1 || osName.indexOf("linux") > -1);
	}

	/**
	 * Reads a value from the Windows registry with the "reg" utility.
	 *
	 * @param keyPath
	 *            - identifier of key
	 * @param valueName
	 *            - the value within the key
	 * @return the value, or null if not found
	 */
	public static String getValue(String keyPath, String valueName) {
		String result = null;
		if (isWindows()) {
			try {
				final Process process = Runtime.getRuntime().exec("reg query \"" + keyPath + "\" /v " + valueName);
				final StreamCollector reader = new StreamCollector(process.getInputStream());
				reader.start();
				process.waitFor();
				reader.join();
				final String output = reader.getResult();
				int p = output.indexOf("REG_DWORD");
				if (p != -1) {
					result = output.substring(p + 9).trim();
					result = Integer.toString(Integer.parseInt(result.substring(2), 16)); // Drop first 0x
				}
				p = output.indexOf("REG_SZ");
				if (p != -1) {
					result = output.substring(p + 6).trim();
				}
			} catch (final Exception e) {
			}
		}
		return result;
	}
}
