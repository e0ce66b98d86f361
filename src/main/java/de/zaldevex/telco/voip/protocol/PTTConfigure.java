/*
 * Integer keys naming configuration settings for network streams, audio levels, location
 * reporting, login and connection retry. They are grouped in one interface so that every
 * implementer and caller shares the same numbering.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

/**
 * @brief provides constants that define supported config commands to configure the network
 * streams and required parameters
 */
public interface PTTConfigure extends NoObfuscate {


	//--------------------------------------------------------------
	// the supported configure key IDs
	//--------------------------------------------------------------

	public static final int KEEPALIVE_TIMEOUT = 0;
	public static final int SPEEX_QUALITY = 1;
	public static final int PACKET_DURATION = 2;
	public static final int RECEIVER_BUFFERSIZE = 3;

	/**
	 * Value 4 is not assigned among these keys, and 19 is skipped before the sound levels.
	 */
	public static final int START_TLS = 5;
	public static final int STOP_TLS = 6;

	public static final int USED_ENCODER = 7;
	public static final int BLUETOOTH_MAC_ADDRESS = 8;
	public static final int LBS_LOCATE_INTERVAL = 9;
	public static final int LBS_SEND_INTERVAL = 10;
	public static final int LBS_GPS_DELTA = 11;
	public static final int LBS_FORCED_METHOD = 12;
	public static final int LOGIN_METHOD = 13;
	public static final int LOGIN_CUSTOMER = 14;
	public static final int LOGIN_USERNAME = 15;
	public static final int LOGIN_PASSWORD_USERNAME = 16;
	public static final int LOGIN_PASSWORD_IMSI = 17;
	public static final int LOGIN_USE_SSL = 18;

	// levels
	public static final int SOUND_VOICE = 20;
	public static final int SOUND_SFX = 21;
	public static final int SOUND_BOOST = 22;
	public static final int SOUND_SPEAKER = 23;
	public static final int PTT_CONNECTION_RETRYTIME_MIN = 24;
	public static final int PTT_CONNECTION_RETRYTIME_MAX = 25;
	public static final int PTT_CONNECTION_RETRYTIME_FACTOR = 26;
	public static final int PTT_HIDE_CLIENTMAP = 27;
	/**
	 * This key and the next both equal 28, so a switch over these keys cannot hold a case for
	 * each, and a received 28 cannot tell them apart.
	 */
	public static final int PTT_SETTINGS_PASSCODE = 28;
	public static final int PTT_CUSTOMER_CLIENT_SETTINGS_LIST = 28;
	public static final int LBS_GEO_LAYER = 29;
}
