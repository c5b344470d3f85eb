package com.garsavio.ob.ocsipra;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class provides a mechanism to turn on "options" in dnsjava, which
 * allow you to do things that are either non-standard or optional parts of
 * the DNS specification.  A global Options class contains a HashMap containing
 * Options key-value pairs that are publically accessible.  The options can
 * also be set with the system property {@code dnsjava.options}.
 */

public final class DnsOptions {

	/**
	 * This stays null until an option is set or after clearOptions, so every accessor checks for
	 * null first.
	 */
	private static Map options;

	static {
		// When the system property cannot be read, class loading still succeeds, just with no
		// options.
		try {
			loadOptions();
		} catch (SecurityException se) {
		}
	}

	private DnsOptions() {
	}

	/**Load options specified under the dnsjava.options parameter.*/
	public static void loadOptions() {
        java.util.StringTokenizer st;
		String o = System.getProperty("dnsjava.options");
		if (o == null)
			return;
		// Entries are separated by commas and split at the first '='. For example, "a,b=c=d" gives
		// a=true and b="c=d".
		st = new java.util.StringTokenizer(o, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			int index = s.indexOf('=');
			if (index == -1)
				setFlag(s);
			else
				setOption(s.substring(0, index), s.substring(index + 1));
		}
	}

	/**Clears all options*/
	public static void clearOptions() {
		options = null;
	}

	/** Sets an option to "true".
	 * @param s The name of the option.
	 * @see #getOption
	 * @see #hasOption
	 */
	public static void setFlag(String s) {
		if (options == null)
			options = new HashMap();
		// Names are lowercased so lookups ignore case.
		options.put(s.toLowerCase(), "true");
	}

	/** Sets an option to the specified value.
	 */
	public static void setOption(String s, String v) {
		if (options == null)
			options = new HashMap();
		// The value is lowercased too, so getOption never returns the original case.
		options.put(s.toLowerCase(), v.toLowerCase());
	}

	/** Removes the specified option.
	 */
	public static void removeOption(String s) {
		if (options == null)
			return;
		options.remove(s.toLowerCase());
	}

	/** Checks if an option is defined.
	 */
	public static boolean hasOption(String s) {
		if (options == null)
			return false;
		return (options.get(s.toLowerCase()) != null);
	}

	/**
	 * Returns an option's value as a string.
	 * @return The value, or null of the flag isn't set or has no value.
	 */
	public static String getOption(String s) {
		if (options == null)
			return null;
		return (String) options.get(s.toLowerCase());
	}

	/**
	 * Returns an option's value as an integer.
	 * @return The value, or -1 of the flag isn't set, has no value, or doesn't
	 * have an integer value.
	 */
	public static int getIntOption(String s) {
		String val = getOption(s);
		if (val != null) {
			try {
				int intval = Integer.parseInt(val);
				// Zero and negative values are reported as -1, the same as an unset option. For
				// example, "0" gives -1.
				return intval > 0 ? intval : -1;
			}
			catch (NumberFormatException e) {
			}
		}
		return -1;
	}
}
