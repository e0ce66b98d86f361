package com.elvirix.obfuscated;

import java.util.Vector;

import org.apache.regexp.RE;

public class TextUtils
{
	/** pattern that matches the words 'y', 'yes', '1', 'true' or 'on' */
	private static RE TRUE_PATTERN;

	/** pattern that matches the words 'n', 'no', '0', 'false' or 'off' */
	private static RE FALSE_PATTERN;

	static
	{
		// The alternatives are not anchored.
		TRUE_PATTERN = new RE("y|yes|1|true|on");
		FALSE_PATTERN = new RE("n|no|0|false|off");
	}

	/**
	 * Substitutes a substring in another string with a new substring.
	 * @param template The original string
	 * @param toReplace The substring that needs to be replaced
	 * @param newStr The substring that is to replace the original substring
	 */
	public static String replace(String template, String toReplace, String newStr)
	{
		StringBuffer b = new StringBuffer();
		while (true)
		{
			// Each pass consumes the text up to and including one match, so replacement text is
			// never rescanned. Example: replace("aXbX", "X", "-") gives "a-b-".
			int pos = template.indexOf(toReplace);
			if (pos == -1) return b.append(template).toString();
			b.append(template.substring(0, pos) + newStr);
			template = template.substring(pos+toReplace.length());
		}
	}

	/**
	 * returns an array of strings delimited by a token
	 * not including the token in the string result
	 * @param str string to split
	 * @param token token to use as a delimiter
	 */
	public static String[] splitString(String str, String token)
	{
		int token_pos = 0;
		int old_token_pos = 0;
		Vector components = new Vector();

		// Example: splitString("a,,b,", ",") gives ["a", "", "b"]. Empty middle fields are kept,
		// but a trailing empty field is dropped.
		while ((token_pos = str.indexOf(token)) != -1) {
			old_token_pos = str.indexOf(token);
			components.addElement(str.substring(0, old_token_pos));
			str = str.substring(old_token_pos + Math.max(1, token.length()), str.length());
		}

		if (!str.equals("")) {
			components.addElement(str);
		}

		String[] result = new String[components.size()];
		for (int i = 0; i < components.size(); i++) {
			result[i] = (String) components.elementAt(i);
		}

		return result;
	}

	/**
	 * Checks a string whether it represents something that is logically true
	 * @param str The string to be checked
	 * @return <b>true</b> if it is logically true, that is the lowercased string matches 'y', 'yes', '1', 'true' or 'on'
	 */
	public static boolean isTrue(String str) 
	{
		// null counts as not true.
		if (str == null) return false;
		if (TRUE_PATTERN.match(str.toLowerCase())) return true;
		return false;
	}
	
	/**
	 * Returns the "simple name" of a java class, eg: "com.foo.a.b.MyClass" -> "MyClass"
	 * @param cls Class object to get the name of.
	 * @return Simple name of the java classname
	 */
	public static String simpleName(Class cls){
		String name = cls.getName();
		int pos = name.lastIndexOf('.');
		// pos > 0 leaves a name without a package unchanged. Nested classes keep their "$" part,
		// e.g. "a.B$C" gives "B$C".
		if ( pos > 0 && name.length() >  pos){
			name = name.substring(pos + 1);
		}
		return name;
	}
}
