/*
 * Defines the fixed set of client platforms, each a single instance pairing an integer id with a
 * short display name, built only here through the private constructor. findById turns a numeric id
 * back into one of these shared instances by indexing allTypes, so each instance's position in
 * that array must equal its id. The boolean methods sort a platform into groups by switching on
 * its id. No method changes an instance after construction.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTPlatform implements NoObfuscate
{

	/**
	 * Each id doubles as the index of its instance in allTypes. The ids run from 0 to 20 with no
	 * gaps, which is what lets findById index the array directly.
	 */
	public static final int UNKNOWN = 0;
	public static final int GENERIC_J2SE_API = 1;
	public static final int GENERIC_J2ME_MOBILE = 2;
	public static final int WINDOWS_MOBILE_5 = 3;
	public static final int WINDOWS_MOBILE_6 = 4;
	public static final int WINDOWS_MOBILE_CE = 5;
	public static final int SYMBIAN_NOKIA_3RD_FP0 = 6;
	public static final int SYMBIAN_NOKIA_3RD_FP1 = 7;
	public static final int SYMBIAN_NOKIA_3RD_FP2 = 8;
	public static final int SYMBIAN_NOKIA_5TH_FP0 = 9;
	public static final int Z_TRACKER = 10;
	public static final int BLACKBERRY_J2ME = 11;
	public static final int APPLET = 12;
	public static final int ANDROID = 13;
	public static final int OWASYS3 = 14;
	public static final int J2SE_PCCLIENT = 15;
	public static final int BREW = 16;
	public static final int BLACKBERRY_10 = 17;
	public static final int BLACKBERRY_10_PORT = 18;
	public static final int IOS = 19;
	public static final int SIP_GATEWAY = 20;

	/**
	 * No equals is defined, so two platforms compare equal only when they are the same object.
	 * Every lookup through findById returns one of these constants.
	 */
	public static final PTTPlatform PLATTFORM_UNKNOWN = new PTTPlatform(UNKNOWN, "unknown");
	public static final PTTPlatform PLATTFORM_GENERIC_J2SE_API = new PTTPlatform(GENERIC_J2SE_API, "j2se-api");
	public static final PTTPlatform PLATTFORM_GENERIC_J2ME_MOBILE = new PTTPlatform(GENERIC_J2ME_MOBILE, "j2me-mobile");
	public static final PTTPlatform PLATTFORM_WINDOWS_MOBILE_5 = new PTTPlatform(WINDOWS_MOBILE_5, "wm5");
	public static final PTTPlatform PLATTFORM_WINDOWS_MOBILE_6 = new PTTPlatform(WINDOWS_MOBILE_6, "wm6");
	public static final PTTPlatform PLATTFORM_WINDOWS_CE = new PTTPlatform(WINDOWS_MOBILE_CE, "wince5");
	public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP0 = new PTTPlatform(SYMBIAN_NOKIA_3RD_FP0, "symbian-3-fp0");
	public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP1 = new PTTPlatform(SYMBIAN_NOKIA_3RD_FP1, "symbian-3-fp1");
	public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_3RD_FP2 = new PTTPlatform(SYMBIAN_NOKIA_3RD_FP2, "symbian-3-fp2");
	public static final PTTPlatform PLATTFORM_SYMBIAN_NOKIA_5TH_FP0 = new PTTPlatform(SYMBIAN_NOKIA_5TH_FP0, "symbian-5-fp0");
	public static final PTTPlatform PLATTFORM_Z_TRACKER = new PTTPlatform(Z_TRACKER, "z-tracker");
	public static final PTTPlatform PLATTFORM_BLACKBERRY_J2ME = new PTTPlatform(BLACKBERRY_J2ME, "blackBerry");
	public static final PTTPlatform PLATTFORM_APPLET = new PTTPlatform(APPLET, "applet");
	public static final PTTPlatform PLATTFORM_ANDROID = new PTTPlatform(ANDROID, "android");
	public static final PTTPlatform PLATTFORM_OWASYS3 = new PTTPlatform(OWASYS3, "owasys3");
	public static final PTTPlatform PLATTFORM_J2SE_PCCLIENT = new PTTPlatform(J2SE_PCCLIENT, "j2se-pcclient");
	public static final PTTPlatform PLATTFORM_BREW = new PTTPlatform(BREW, "brew");
	public static final PTTPlatform PLATTFORM_BLACKBERRY_10 = new PTTPlatform(BLACKBERRY_10, "BlackBerry10");
	public static final PTTPlatform PLATTFORM_BLACKBERRY_10_PORT = new PTTPlatform(BLACKBERRY_10_PORT, "BlackBerry10port");
	public static final PTTPlatform PLATTFORM_IOS = new PTTPlatform(IOS, "iOS");
	public static final PTTPlatform PLATTFORM_SIP_GATEWAY = new PTTPlatform(SIP_GATEWAY, "sip-gw");

	/**
	 * The order must match the ids, because findById reads allTypes[id]. A new platform needs the
	 * next id (21) and its entry appended at the end; an entry placed elsewhere would shift every
	 * later lookup onto the wrong platform.
	 */
	private static final PTTPlatform[] allTypes = {
		PLATTFORM_UNKNOWN,
		PLATTFORM_GENERIC_J2SE_API ,
		PLATTFORM_GENERIC_J2ME_MOBILE,
		PLATTFORM_WINDOWS_MOBILE_5,
		PLATTFORM_WINDOWS_MOBILE_6,
		PLATTFORM_WINDOWS_CE,
		PLATTFORM_SYMBIAN_NOKIA_3RD_FP0,
		PLATTFORM_SYMBIAN_NOKIA_3RD_FP1,
		PLATTFORM_SYMBIAN_NOKIA_3RD_FP2,
		PLATTFORM_SYMBIAN_NOKIA_5TH_FP0,
		PLATTFORM_Z_TRACKER,
		PLATTFORM_BLACKBERRY_J2ME,
		PLATTFORM_APPLET,
		PLATTFORM_ANDROID,
		PLATTFORM_OWASYS3,
		PLATTFORM_J2SE_PCCLIENT,
		PLATTFORM_BREW,
		PLATTFORM_BLACKBERRY_10,
		PLATTFORM_BLACKBERRY_10_PORT,
		PLATTFORM_IOS,
		PLATTFORM_SIP_GATEWAY
    };

	private int id;
	private String name;
	
	private PTTPlatform(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gives the short name, so logging WINDOWS_MOBILE_5 prints "wm5".
	 */
	public String toString()
	{
		return this.name;
	}
	
	/**
	 * Ids 0 to 20 return their own instance. Any other value, for example -1 or 25, falls back to
	 * PLATTFORM_UNKNOWN instead of throwing, so the result is never null.
	 */
	public static PTTPlatform findById(int typeId)
	{
		if (typeId < allTypes.length && typeId >= 0)
		return allTypes[typeId];
		else
			return PLATTFORM_UNKNOWN;

	}

	/**
	 * True for eight ids, and J2ME mobile and Android are among them. UNKNOWN and every platform
	 * not listed, including the Windows Mobile and Symbian ones, give false.
	 */
	public boolean extendsJ2SE()
	{
		switch (this.getId()) {
			case GENERIC_J2SE_API:
			case GENERIC_J2ME_MOBILE:
			case BLACKBERRY_J2ME:
			case APPLET:
			case J2SE_PCCLIENT:
			case BLACKBERRY_10_PORT:
			case SIP_GATEWAY:
			case ANDROID:
				return true;
	    	default:
	    		return false;
		}
	}
	
	/**
	 * True only for the four Symbian ids, 6 to 9.
	 */
	public boolean isSymbianBase() {
		switch (getId()) {
		case SYMBIAN_NOKIA_3RD_FP0:
		case SYMBIAN_NOKIA_3RD_FP1:
		case SYMBIAN_NOKIA_3RD_FP2:
		case SYMBIAN_NOKIA_5TH_FP0:
			return true;
		default:
			return false;
		}
	}
	
	
	/**
	 * True only for ids 3, 4 and 5.
	 */
	public boolean isWindowsMobileBase() {
		switch (getId()) {
		case WINDOWS_MOBILE_5:
		case WINDOWS_MOBILE_6:
		case WINDOWS_MOBILE_CE:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * True for every id except UNKNOWN (0), GENERIC_J2SE_API (1), APPLET (12) and J2SE_PCCLIENT
	 * (15). A new id also returns false until it is added to this switch.
	 */
	public boolean isMobileClient(){
		switch(getId()){
		case GENERIC_J2ME_MOBILE:
		case WINDOWS_MOBILE_5:
		case WINDOWS_MOBILE_6:
		case WINDOWS_MOBILE_CE:
		case SYMBIAN_NOKIA_3RD_FP0:
		case SYMBIAN_NOKIA_3RD_FP1:
		case SYMBIAN_NOKIA_3RD_FP2:
		case SYMBIAN_NOKIA_5TH_FP0:
		case Z_TRACKER:
		case BLACKBERRY_J2ME:
		case ANDROID:
		case OWASYS3:
		case BREW:
		case BLACKBERRY_10:
		case BLACKBERRY_10_PORT:
		case IOS:
		case SIP_GATEWAY:
			return true;
		default:
			return false;
		}
	}
}
