/*
 * Group type codes: local is -1, outside the 0 to 3 range used for public, private, locked and ad
 * hoc groups.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTGroupTypeConstants extends NoObfuscate {

	public static final int GROUP_TYPE_LOCAL = -1;
	public static final int GROUP_TYPE_PUBLIC = 0;
	public static final int GROUP_TYPE_PRIVATE = 1;
	public static final int GROUP_TYPE_LOCKED = 2;
	public static final int GROUP_TYPE_ADHOC = 3;
}
