/*
 * Gathers the constants that client and server share: status texts, default endpoints, this
 * client's version, message type codes, disconnect reason codes, and timing, location and audio
 * defaults. Several timing and server-version fields are static but not final, so any code in the
 * process can change them and every reader then sees the new value. Two helpers sit on top of the
 * constants: isPublicCustomer classifies a customer string, and getReasonText turns a disconnect
 * reason code into text for the user.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTProtocol implements NoObfuscate
{

	/**
	 * Refers to PTTVersion.VERSION_IMPL, so both names give the same version object.
	 */
	public static final PTTVersion	VERSION_IMPL				= PTTVersion.VERSION_IMPL;

	/**
	 * Fixed texts that describe how a connection ended.
	 */
	public static final String		RESETSTRING					= "connection reset by peer";
	public static final String		TIMEOUTSTRING				= "connection timed out";
	public static final String		PROTOCOLERRORSTRING			= "protocol error";
	public static final String		DISCONNECTEDSTRING			= "logged out";

	// client
	public static final String		PTTSERVER_DEFAULT_APN		= "web.vodafone.de";
	/**
	 * The default server host, a host name for local use, and the port number used to reach the
	 * server.
	 */
	public static final String		PTTSERVER_DEFAULT_HOST		= "ptt.server.example";
	public static final String		PTTSERVER_LOCAL_HOST		= "localhost";
	public static final int			PTTSERVER_LISTEN_PORT		= 4374;
	
	/**
	 * A separate host and port used for debugging.
	 */
	public static final int			PTTSERVER_DEBUG_PORT		= 9300;
	public static final String		PTTSERVER_DEBUG_HOST		= "ptt.server.example";

	/**
	 * These are not final and start at 0. Until other code assigns them, the server version reads
	 * as 0.0.0.
	 */
	public static int				PTT_SERVERVERSIONMAJOR		= 0;
	public static int				PTT_SERVERVERSIONMINOR		= 0;
	public static int				PTT_SERVERVERSIONBUILD		= 0;

	public static final int			PTT_REVISION				= 615033;

	/**
	 * This client's version, 6.1.5. PTT_VERSIONTYPE adds nothing to it because it is empty.
	 */
	public static final int			PTT_VERSIONMAJOR			= 6;
	public static final int			PTT_VERSIONMINOR			= 1;
	public static final int			PTT_VERSIONBUILD			= 5;
	public static final String		PTT_VERSIONTYPE 			= "";

	public static final String 		PTT_BRANDNAME_STRING 		= "vendor_brand";

	public static final String		PTT_GREETING_STRING			= "TIPv5 PTT";

	/**
	 * Message type codes. They have gaps (12, 19, 30 and 31 are unused) and are not declared in
	 * numeric order: 89 comes after 92, and 120 to 123 come after 124 and 125. Before adding a
	 * code, check the whole list for a clash.
	 */
	public static final int			PTT_SERVER_GREETING			= 0;
	public static final int			PTT_LOGIN_REQUEST			= 1;
	public static final int			PTT_LOGIN_RESPONSE			= 2;
	public static final int			PTT_KEEPALIVE_REQUEST		= 3;
	public static final int			PTT_KEEPALIVE_RESPONSE		= 4;
	public static final int			PTT_CONFIGURE_PARAMETER		= 5;
	public static final int			PTT_BYE						= 6;
	public static final int			PTT_TIMESYNC_REQUEST		= 7;
	public static final int			PTT_TIMESYNC_RESPONSE		= 8;
	public static final int			PTT_TIMESYNC_ACK			= 9;
	public static final int			PTT_UPDATE_TIMESTAMP		= 10;
	public static final int			PTT_STARTCALL_REQUEST		= 11;
	public static final int			PTT_STARTCALL_RESPONSE		= 13;
	public static final int			PTT_VOICEDATA				= 14;
	public static final int			PTT_CALL_FINISHED			= 15;
	public static final int 		PTT_AUTO_CONFIG_REQUEST		= 16;
	public static final int 		PTT_AUTO_CONFIG_RESPONSE	= 17;
	public static final int			PTT_CALL_INTERRUPTED		= 18;
	public static final int			PTT_CLIENT_LIST_REQUEST  	= 20;
	public static final int			PTT_CLIENT_LIST_RESPONSE  	= 21;
	public static final int			PTT_GROUP_LIST_REQUEST  	= 22;
	public static final int			PTT_GROUP_LIST_RESPONSE  	= 23;
	public static final int			PTT_USER_CHANGED			= 24;
	public static final int			PTT_USER_LEFT				= 25;
	public static final int			PTT_UPDATE_CURRENT_GROUP	= 26;
	public static final int			PTT_GROUP_SWITCH_REQUEST	= 27;
	public static final int			PTT_GROUP_SWITCH_RESPONSE	= 28;
	public static final int			PTT_GROUP_CHANGED			= 29;
	/**
	 * The related codes 33 and 34 are unused between this and the position codes.
	 */
	public static final int			PTT_CHANGE_NOTIFICATION_SUBSCRIPTION	= 32;

	public static final int 		PTT_POSITION_UPDATE			= 35;
	public static final int 		PTT_POSITION_UPDATE_RESP	= 36;
	public static final int 		PTT_RMI_REQUEST 			= 40;
	public static final int 		PTT_RMI_RESULT 				= 41;
	public static final int 		PTT_SESSION_CREATE	 		= 42;

	public static final int 		PTT_SESSION_REQUEST	 		= 43;
	public static final int 		PTT_SESSION_RESPONSE 		= 44;
	public static final int 		PTT_SESSION_NOTIFICATION	= 45;
	public static final int 		PTT_SESSION_MODIFY	 		= 46;	
	
	public static final int			PTT_STATUS_LIST_MESSAGE		= 51;
	public static final int			PTT_SWITCH_STATUS_REQUEST	= 52;
	public static final int			PTT_SWITCH_STATUS_MESSAGE	= 53;
	
	public static final int			PTT_MAP_REQUEST				= 70;
	public static final int			PTT_MAP_RESPONSE			= 71;


    public static final int         PTT_SUBMIT_MESSAGE_REQUEST          = 81;

    public static final int         PTT_SUBMIT_MESSAGE_RESPONSE          = 82;

    public static final int         PTT_MESSAGE_NOTIFICATION      = 83;

    public static final int         PTT_UPDATE_RECIPIENT_INFO_REQ          = 88;

	public static final int         PTT_UPDATE_MY_PROFILE_REQUEST          = 90;

	public static final int         PTT_UPDATE_MY_PROFILE_RESPONSE         = 91;

	public static final int         PTT_MY_PROFILE_NOTIFICATION            = 92;

    public static final int         PTT_DELETE_MESSAGE_REQ                 = 89;
    
	/**
	 * These two codes sit apart from the other buddy codes, 124 and 125, which are declared
	 * further down.
	 */
	public static final int			PTT_BUDDY_NOTIFICATION               = 126;
	public static final int			PTT_BUDDY_REQUEST_NOTIFICATION       = 127;

	public static final int			PTT_UPDATE_GROUP_REQUEST   = 100;  /* Updates roster info new group information */ 
	public static final int			PTT_UPDATE_GROUP_RESPONSE  = 101;  /* Returns response for update  info new group information */ 

	public static final int			PTT_SEARCH_GROUP_REQUEST   = 102;
	public static final int			PTT_SEARCH_GROUP_RESPONSE  = 103;

	public static final int			PTT_GROUP_REQUEST    = 104;
	public static final int			PTT_GROUP_RESPONSE   = 105;
	public static final int			PTT_UPDATE_MY_GROUP_REQUEST   = 106;
	public static final int			PTT_UPDATE_MY_GROUP_RESPONSE  = 107;
	public static final int			PTT_MY_GROUP_NOTIFICATION     = 108;
	public static final int			PTT_GROUP_MEMBERS_REQUEST	  = 109;
	public static final int			PTT_GROUP_MEMBERS_RESPONSE    = 110;

	public static final int			PTT_UPDATE_GROUP_MEMBER_REQUEST   = 111;
	public static final int			PTT_UPDATE_GROUP_MEMBER_RESPONSE  = 112;
	public static final int			PTT_GROUP_REQUEST_NOTIFICATION     = 113;

	public static final int			PTT_UPDATE_BUDDY_REQUEST      = 124;
	public static final int			PTT_UPDATE_BUDDY_RESPONSE     = 125;

	public static final int			PTT_SEARCH_USER_REQUEST       = 120;
	public static final int			PTT_SEARCH_USER_RESPONSE      = 121;

	public static final int			PTT_USER_REQUEST       = 122;
	public static final int			PTT_USER_RESPONSE      = 123;
	
	/**
	 * The send-by-email pair lies far outside the other ranges, at 1000 and 1001.
	 */
	public static final int         PTT_SEND_FILE_PER_EMAIL_REQUEST          = 1000;
	public static final int         PTT_SEND_FILE_PER_EMAIL_RESPONSE         = 1001;

	/**
	 * The keepalive value and its timeout share the same number, 5000.
	 */
	public static final int			SESSION_KEEPALIVE                = 5000; 
	public static final int			SESSION_KEEPALIVE_TIMEOUT        = 5000; 

	public static final String 		PUBLIC_CUSTOMER				= "public";

	/**
	 * A forced method of -1 stands apart from the location defaults that follow, which are given
	 * in meters and seconds.
	 */
	public static final int DEFAULT_LBS_FORCED_METHOD = -1;
	public static final int DEFAULT_LBS_GPS_DELTA = 50; // Meters
	public static final int DEFAULT_LBS_SEND_INTERVAL = 30; // Seconds
	public static final int DEFAULT_LBS_LOCATE_INTERVAL = 15; // Seconds

	/**
	 * Not final, so other code can retune them. Written as products of 1000: 10000, 5000 and 5000.
	 */
	public static int				PTT_MAX_DELAY				= 10 * 1000;
	public static int				MAX_VOICE_DELAY				= 5 * 1000;
	public static int				PTT_RETRY_DELAY				= 5 * 1000;

	/**
	 * Retry time is bounded from 500 up to 5 * 1000 = 5000, with a factor of 2, and all three can
	 * be changed at run time.
	 */
	public static int				MIN_RETRYTIME				= 500;
	public static int				MAX_RETRYTIME				= 5 * 1000;
	public static int				PTT_RETRYTIME_FACTOR		= 2;

	public static int				DEFAULT_CONNECTION_LOST_DELAY		= 20;	// seconds
	/**
	 * 600 seconds is ten minutes.
	 */
	public static int				DEFAULT_LOGOUT_DELAY		= 600;	// seconds
	/**
	 * Fixed defaults: 5 frames per packet, a read buffer of 1500 bytes, a voice volume of 75, a
	 * sound effect volume of 3, and no voice boost.
	 */
	public static final int			DEFAULT_FRAMES_PER_PACKET	= 5;
	public static final int			PTT_READBUFFERSIZE			= 1500;
	public static final int			DEFAULT_VOICE_VOLUME		= 75;
	public static final int			DEFAULT_SFX_VOLUME			= 3;
	public static final int			DEFAULT_VOICE_BOOST			= 0;
	/**
	 * Disconnect reasons run from 1 to 16, but UNKNOWN (1) is declared after LOGOUT (2). UNKNOWN
	 * has no case in getReasonText, so it gets the fallback text.
	 */
	public static final int			PTT_DISCONNECT_REASON_LOGOUT			= 2;
	public static final int			PTT_DISCONNECT_REASON_UNKNOWN			= 1;
	public static final int			PTT_DISCONNECT_REASON_NETWORK_ERROR		= 3;
	public static final int			PTT_DISCONNECT_REASON_LOGIN_REFUSED		= 4;
	public static final int			PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN	= 5;
	public static final int			PTT_DISCONNECT_REASON_TLS_REQUIRED			= 6;
	public static final int			PTT_DISCONNECT_REASON_KICKED				= 7;
	public static final int			PTT_DISCONNECT_REASON_NO_CERTIFICATE		= 8;
	public static final int			PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES	= 9;
	public static final int			PTT_DISCONNECT_REASON_CANT_CONNECT			= 10;
	public static final int			PTT_DISCONNECT_REASON_PROTOCOL_ERROR			= 11;
	public static final int			PTT_DISCONNECT_REASON_HOST_UNKNOWN			= 12;
	public static final int			PTT_DISCONNECT_REASON_UDP_FAILED			= 13;
	public static final int			PTT_DISCONNECT_REASON_SERVER_TOO_OLD			= 14;
	public static final int			PTT_DISCONNECT_REASON_CLIENT_TOO_OLD			= 15;
	public static final int			PTT_DISCONNECT_REASON_2FACTOR_REQUIRED			= 16; 
	/** milliseconds */
	public static int				PTT_KEEPALIVE_INTERVAL				= 25 * 60 * 1000;
	/**
	 * The default interval above is 25 * 60 * 1000 = 1500000 ms, or 25 minutes. Moderate is 100000
	 * ms (100 s) and fast is 1000 ms.
	 */
	public static int				PTT_KEEPALIVE_INTERVAL_MODERATE		= 100 * 1000;
	public static int				PTT_KEEPALIVE_INTERVAL_FAST			= 1 * 1000;
	/** Audio data caps setup */

	public static final int			AUDIO_SAMPLING_RATE			= 16000;
	/**
	 * At 2 bytes per sample, one second of one channel is 32000 bytes at 16000 Hz, or 16000 bytes
	 * at the low rate of 8000 Hz.
	 */
	public static final int			AUDIO_SAMPLING_RATE_LOW			= 8000;

	/** bytes */
	public static final int			AUDIO_SAMPLE_SIZE_BYTES		= 2;
	/**
	 * Each compressed audio packet is 75 bytes.
	 */
	public static final int			COMPRESSED_AUDIO_PACKET_SIZE= 75;
	public static final int			PTT_GEO_PRECISION = 1000000;
	
	/**
	 * The same string as PUBLIC_CUSTOMER, so the default customer counts as public.
	 */
	public static final String DEFAULT_CUSTOMER = PUBLIC_CUSTOMER;

	/**
	 * A null customer counts as public. The match ignores case, so "PUBLIC" gives true, while ""
	 * or any other name gives false.
	 */
	public static boolean isPublicCustomer(String customer) {
		if (customer == null)
			return true;
		return PUBLIC_CUSTOMER.equalsIgnoreCase(customer);
	}
	
	/**
	 * Maps the fifteen codes from 2 to 16 to user-facing text.
	 */
	public static String getReasonText(int reason)
	{
		switch (reason)
		{
			case PTT_DISCONNECT_REASON_LOGOUT:
				return "Logged out";
			case PTT_DISCONNECT_REASON_NETWORK_ERROR:
				return "Network error";
			case PTT_DISCONNECT_REASON_LOGIN_REFUSED:
				return "Authentication failed";
			case PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
				return "You are already logged in with other device";
			case PTT_DISCONNECT_REASON_TLS_REQUIRED:
				return "Secure connection required";
			case PTT_DISCONNECT_REASON_KICKED:
				return "Connection was kicked";
			case PTT_DISCONNECT_REASON_NO_CERTIFICATE:
				return "Server has no valid certificate";
			case PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES:
				return "You have no more licenses";
			case PTT_DISCONNECT_REASON_CANT_CONNECT:
				return "Failed to connect to server";
			case PTT_DISCONNECT_REASON_PROTOCOL_ERROR:
				return "Connection failed due to protocol error";
			case PTT_DISCONNECT_REASON_HOST_UNKNOWN:
				return "Host unknown (no route to host, no DNS)";
			case PTT_DISCONNECT_REASON_UDP_FAILED:
				return "No UDP socket connection";
			case PTT_DISCONNECT_REASON_SERVER_TOO_OLD:
				return "Server version is too old";
			case PTT_DISCONNECT_REASON_CLIENT_TOO_OLD:
				return "Client version is too old, please update";
			case PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
				return "2-Factor TAN required";
		}
		// Reached for UNKNOWN (1) and for any value outside 1 to 16, such as 0 or -3.
		return "unknown reason";
	}
}
