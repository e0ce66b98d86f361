/*
 * Fixed registry of client brand types, each pairing a numeric id with a lowercase name used for
 * lookup and display. Because the constructor is private, the static constants are the only
 * instances. allTypes collects them so that findById can index by position and findByName can scan
 * by name. Both lookups fall back to UNKNOWN_CLIENT instead of returning null, so callers always
 * get an instance back. The instances must be declared above allTypes, because static fields are
 * initialised in textual order and earlier placement would leave null entries.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTClientType implements NoObfuscate {

	public static final int UNKNOWN_CLIENT_ID = 0;
	public static final int BRAND_NONE_ID = 1;
	public static final int BRAND_ELVIRIX_ID = 2;
	public static final int BRAND_PSI_ID = 3;
	public static final int BRAND_ZNUGGLER_ID = 4;
	public static final int BRAND_TALKIP_ID = 5;
	public static final int BRAND_LOJIX_ID = 6;
	public static final int BRAND_INSTANTCOM_ID = 7;
	public static final int BRAND_MTN_ID = 8;
	public static final int BRAND_CELLC_ID = 9;
	public static final int BRAND_TRIM_ID = 10;
	public static final int BRAND_TALKAPP_ID = 11;
	public static final int BRAND_TEAMCOM_ID = 12;
	public static final int BRAND_IPEDGE_ID = 13;
	public static final int BRAND_TALKIP_BRASIL_ID = 14;
	public static final int BRAND_HELIOS_ID = 15;
	public static final int BRAND_TEAMCOMNOMAP_ID = 16;
	public static final int BRAND_EASYTALK_ID = 17;
	public static final int BRAND_TEAMCOM_LAN_ID = 18;
	public static final int BRAND_TALKIP_JORDAN_ID = 19;
	public static final int BRAND_TEAMCOM2_ID = 20;
	public static final int BRAND_EASYTALK_CELLCOM_ID = 21;
	public static final int BRAND_EASYTALK_TAXI_ID = 22;
	public static final int BRAND_TRIM_LAN_ID = 23;
	public static final int BRAND_MOTIONKULCA_ID = 24;
	public static final int BRAND_TALKIP_JORDAN2_ID = 25;
	public static final int BRAND_EASYTALK_UH_ID = 26;
	public static final int BRAND_EASYTALK_YT_ID = 27;
	public static final int BRAND_TALKIP_JORDAN_INRICO_ID = 28;
	public static final int BRAND_TALKIP_GUI_ID = 29;
	public static final int BRAND_EASYTALK_YT_GOOGLE_ID = 30;
	public static final int BRAND_TALKIP_GOOGLE_ID = 31;
	public static final int BRAND_SWISSPHONE_ID = 32;
	public static final int BRAND_SWISSPHONE_GOOGLE_ID = 33;

	public static final PTTClientType UNKNOWN_CLIENT = new PTTClientType(UNKNOWN_CLIENT_ID, "unknown");
	public static final PTTClientType BRAND_NONE = new PTTClientType(BRAND_NONE_ID, "unbranded");
	public static final PTTClientType BRAND_ELVIRIX = new PTTClientType(BRAND_ELVIRIX_ID, "elvirix");
	public static final PTTClientType BRAND_PSI = new PTTClientType(BRAND_PSI_ID, "psi");
	public static final PTTClientType BRAND_ZNUGGLER = new PTTClientType(BRAND_ZNUGGLER_ID, "znuggler");
	public static final PTTClientType BRAND_TALKIP = new PTTClientType(BRAND_TALKIP_ID, "talkip");
	public static final PTTClientType BRAND_LOJIX = new PTTClientType(BRAND_LOJIX_ID, "lojix");
	public static final PTTClientType BRAND_INSTANTCOM = new PTTClientType(BRAND_INSTANTCOM_ID, "instantcom");
	public static final PTTClientType BRAND_MTN = new PTTClientType(BRAND_MTN_ID, "mtn");
	public static final PTTClientType BRAND_CELLC = new PTTClientType(BRAND_CELLC_ID, "cellc");
	public static final PTTClientType BRAND_TRIM = new PTTClientType(BRAND_TRIM_ID, "trim");
	public static final PTTClientType BRAND_TALKAPP = new PTTClientType(BRAND_TALKAPP_ID, "talkapp");
	public static final PTTClientType BRAND_TEAMCOM = new PTTClientType(BRAND_TEAMCOM_ID, "teamcom");
	public static final PTTClientType BRAND_IPEDGE = new PTTClientType(BRAND_IPEDGE_ID, "ipedge");
	public static final PTTClientType BRAND_TALKIP_BRASIL = new PTTClientType(BRAND_TALKIP_BRASIL_ID, "talkip_brasil");
	public static final PTTClientType BRAND_HELIOS = new PTTClientType(BRAND_HELIOS_ID, "helios");
	public static final PTTClientType BRAND_TEAMCOMNOMAP = new PTTClientType(BRAND_TEAMCOMNOMAP_ID, "teamcomnomap");
	public static final PTTClientType BRAND_EASYTALK = new PTTClientType(BRAND_EASYTALK_ID, "easytalk");
	public static final PTTClientType BRAND_TEAMCOM_LAN = new PTTClientType(BRAND_TEAMCOM_LAN_ID, "teamcom_lan");
	public static final PTTClientType BRAND_TALKIP_JORDAN = new PTTClientType(BRAND_TALKIP_JORDAN_ID, "talkip_jordan");
	public static final PTTClientType BRAND_TEAMCOM2 = new PTTClientType(BRAND_TEAMCOM2_ID, "teamcom2");
	public static final PTTClientType BRAND_EASYTALK_CELLCOM = new PTTClientType(BRAND_EASYTALK_CELLCOM_ID, "cellcom");
	public static final PTTClientType BRAND_EASYTALK_TAXI = new PTTClientType(BRAND_EASYTALK_TAXI_ID, "easytalk_taxi");
	public static final PTTClientType BRAND_TRIM_LAN = new PTTClientType(BRAND_TRIM_LAN_ID, "trim_lan");
	public static final PTTClientType BRAND_MOTIONKULCA = new PTTClientType(BRAND_MOTIONKULCA_ID, "motionkulca");
	public static final PTTClientType BRAND_TALKIP_JORDAN2 = new PTTClientType(BRAND_TALKIP_JORDAN2_ID, "talkip_jordan2");
	public static final PTTClientType BRAND_EASYTALK_UH = new PTTClientType(BRAND_EASYTALK_UH_ID, "easytalk_uh");
	public static final PTTClientType BRAND_EASYTALK_YT = new PTTClientType(BRAND_EASYTALK_YT_ID, "easytalk_yt");
	public static final PTTClientType BRAND_TALKIP_JORDAN_INRICO = new PTTClientType(19, "talkip_jordan_inrico");
	public static final PTTClientType BRAND_TALKIP_GUI = new PTTClientType(BRAND_TALKIP_GUI_ID, "talkip_overview");
	public static final PTTClientType BRAND_EASYTALK_YT_GOOGLE = new PTTClientType(BRAND_EASYTALK_YT_GOOGLE_ID, "easytalk_yt_google");
	public static final PTTClientType BRAND_TALKIP_GOOGLE = new PTTClientType(BRAND_TALKIP_GOOGLE_ID, "talkip_google");
	public static final PTTClientType BRAND_SWISSPHONE = new PTTClientType(BRAND_SWISSPHONE_ID, "swissphone");
	public static final PTTClientType BRAND_SWISSPHONE_GOOGLE = new PTTClientType(BRAND_SWISSPHONE_GOOGLE_ID, "swissphone_google");
	

	/**
	 * findById uses the array position as its key, so each instance has to sit at the index equal
	 * to its ID constant, and inserting or reordering entries shifts every later lookup. Example:
	 * position 10 holds BRAND_TRIM, matching BRAND_TRIM_ID = 10; there are 34 entries, indices 0
	 * to 33.
	 */
	private static final PTTClientType[] allTypes = { 
		UNKNOWN_CLIENT, 
		BRAND_NONE, 
		BRAND_ELVIRIX, 
		BRAND_PSI,
		BRAND_ZNUGGLER, 
		BRAND_TALKIP, 
		BRAND_LOJIX, 
		BRAND_INSTANTCOM, 
		BRAND_MTN, 
		BRAND_CELLC, 
		BRAND_TRIM, 
		BRAND_TALKAPP, 
		BRAND_TEAMCOM, 
		BRAND_IPEDGE, 
		BRAND_TALKIP_BRASIL, 
		BRAND_HELIOS, 
		BRAND_TEAMCOMNOMAP,
		BRAND_EASYTALK, 
		BRAND_TEAMCOM_LAN,
		BRAND_TALKIP_JORDAN,
		BRAND_TEAMCOM2,
		BRAND_EASYTALK_CELLCOM,
		BRAND_EASYTALK_TAXI,
		BRAND_TRIM_LAN,
		BRAND_MOTIONKULCA,
		BRAND_TALKIP_JORDAN2,
		BRAND_EASYTALK_UH,
		BRAND_EASYTALK_YT,
		BRAND_TALKIP_JORDAN_INRICO,
		BRAND_TALKIP_GUI,
		BRAND_EASYTALK_YT_GOOGLE,
		BRAND_TALKIP_GOOGLE,
		BRAND_SWISSPHONE,
		BRAND_SWISSPHONE_GOOGLE
	};

	private int id;

	private String name;

	/**
	 * Private, so no instances exist beyond the constants above; id and name are set once here and
	 * none of the shown methods changes them.
	 */
	private PTTClientType(int id, String name ) {
		this.id = id;
		this.name = name;
	}

	public final int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Linear, case-sensitive scan that starts at index 1, so the entry at index 0 is skipped and
	 * is reached only through the fallback return. The first exact match wins. A null or unmatched
	 * name returns UNKNOWN_CLIENT, since equals(null) is false. Example: "trim" matches at index
	 * 10 and returns BRAND_TRIM, while "Trim" returns UNKNOWN_CLIENT.
	 */
	public static PTTClientType findByName(String name) {
		for (int i = 1; i < allTypes.length; i++) {
			PTTClientType tt = findById(i);
			if (tt.getName().equals(name)) {
				return tt;
			}
		}
		return UNKNOWN_CLIENT;
	}

	/**
	 * Any id outside 0 to allTypes.length - 1 maps to UNKNOWN_CLIENT instead of throwing; for
	 * example findById(-1) and findById(34) both return UNKNOWN_CLIENT.
	 */
	public static PTTClientType findById(int id) {
		return (id < allTypes.length && id >= 0) ? allTypes[id] : UNKNOWN_CLIENT;
	}
	
	/**
	 * Negative test: every id other than 2, 4 and 15 counts as enterprise, including
	 * UNKNOWN_CLIENT with id 0 and any brand added later.
	 */
	public final boolean isEnterpriseBrand() {
		return id != BRAND_ELVIRIX_ID && id != BRAND_ZNUGGLER_ID && id != BRAND_HELIOS_ID;
	}
	
	/**
	 * Static two-argument helper that compares ids only. It does not override Object.equals, so
	 * instance equality and hashing stay identity-based, and a null argument throws
	 * NullPointerException.
	 */
	public static boolean equals(PTTClientType lhs, PTTClientType rhs)
	{
		return lhs.getId() == rhs.getId();
	}

}
