/*
 * Integer codes for the state of a buddy relation, from 0 for none through 4 for banned.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTBuddyStatusConstants extends NoObfuscate {

	public static final int BUDDY_STATUS_NONE = 0;
	public static final int BUDDY_STATUS_REQUESTED = 1;
	public static final int BUDDY_STATUS_CONFIRMED = 2;
	public static final int BUDDY_STATUS_REJECTED = 3;
	public static final int BUDDY_STATUS_BANNED = 4;
	
}
