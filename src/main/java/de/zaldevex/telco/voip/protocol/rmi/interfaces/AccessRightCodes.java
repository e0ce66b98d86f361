/*
 * Constant int codes 1 to 5 for user access levels; any class that implements or references this
 * interface reads them as plain ints.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public interface AccessRightCodes
{
	public static final int ADMIN_USER = 1;
	public static final int DISPATCHER_USER = 2;
	public static final int PTT_USER = 3;
	public static final int GPS_USER = 4;
	public static final int MAP_RESTRICTED_USER = 5;

}
