/*
 * Holds the string keys under which the client's settings are stored, together with default values
 * for many of them, grouped as connection and login, sounds and vibration, Speex encoding, map and
 * location, inactivity, GUI colours and panels, hotkeys and hardkeys. Every field is an implicit
 * public static final compile-time constant. A class that implements the interface can use the
 * names unqualified, and the values are inlined into every class that reads them, so those classes
 * must be recompiled after a value changes here.
 */
package de.zaldevex.telco.voip.api;

public interface PTTPropertyConstants{

	/**
	 * Keys and defaults pair by their shared suffix, here KEY_PORT with DEFAULT_PORT; the key is a
	 * String while this default is an int.
	 */
	public static final String KEY_PORT = "ptt.port";
	public static final int DEFAULT_PORT = 4374;

	public static final String DEFAULT_HOST = "ptt.server.example";
	public static final String KEY_HOST = "ptt.host";

	public static final String DEFAULT_CUSTOMER = "public";
	public static final String KEY_CUSTOMER = "ptt.customer";

	/**
	 * The field name says LAST_VERSION, but the stored key is the plain "ptt.version", so any code
	 * that matches keys by their text must use that string.
	 */
	public static final String KEY_LAST_VERSION = "ptt.version";
	public static final String KEY_LAST_ACTIVE_GROUPS = "ptt.grouplist.last.active";

	/**
	 * These hold the names of the login settings, not the credentials themselves.
	 */
	public static final String KEY_USERNAME = "ptt.user";
	public static final String KEY_PASSWORD = "ptt.password";
	public static final String KEY_LOCALE = "ptt.locale";

	public static final String KEY_SETTINGS_PASSCODE = "ptt.settings.passcode";

	public static final String KEY_FONT = "ptt.font";

	/**
	 * The keepalive setting has no DEFAULT_ partner in this interface, so whatever reads it must
	 * supply its own fallback.
	 */
	public static final String KEY_KEEPALIVETIME = "ptt.keepalivetime";

	public static final String KEY_SOUND_VOLUME = "ptt.sound.volume.voice";
	public static final String KEY_SOUND_SFX = "ptt.sound.volume.sfx";
	public static final String KEY_SOUND_BOOST = "ptt.sound.volume.boost";

	/**
	 * Each local key is the shared key with ".local" appended, so "ptt.sound.volume.voice" becomes
	 * "ptt.sound.volume.voice.local" and both sets can live in one store without colliding.
	 */
	public static final String KEY_SOUND_VOLUME_LOCAL = "ptt.sound.volume.voice.local";
	public static final String KEY_SOUND_SFX_LOCAL = "ptt.sound.volume.sfx.local";
	public static final String KEY_SOUND_BOOST_LOCAL = "ptt.sound.volume.boost.local";

	/**
	 * There are ten sound-event keys here, but only nine boolean defaults below;
	 * KEY_SOUND_SESSION_IN_CALL is the one without a DEFAULT_ partner.
	 */
	public static final String KEY_SOUND_CONNECT = "ptt.sound.connected";
	public static final String KEY_SOUND_DISCONNECT = "ptt.sound.disconnect";
	public static final String KEY_SOUND_INCOMMING_CALL_START = "ptt.sound.incommingcall.start";
	public static final String KEY_SOUND_INCOMMING_CALL_STOP = "ptt.sound.incommingcall.stop";
	public static final String KEY_SOUND_MESSAGE = "ptt.sound.message";
	public static final String KEY_SOUND_OUTGOING_CALL_FAILED = "ptt.sound.outgoingcall.failed";
	public static final String KEY_SOUND_OUTGOING_CALL_START = "ptt.sound.outgoingcall.start";
	public static final String KEY_SOUND_OUTGOING_CALL_STOP = "ptt.sound.outgoingcall.stop";
	public static final String KEY_SOUND_SESSION_IN_CALL = "ptt.sound.session.in.call";
	public static final String KEY_SOUND_SESSION = "ptt.sound.session";

	public static final String KEY_VIBRATE_CALL = "ptt.vibrate.call";
	public static final String KEY_VIBRATE_MESSAGE = "ptt.vibrate.message";
	public static final String KEY_VIBRATE_SESSION = "ptt.vibrate.session";

	/**
	 * The two volume defaults are plain ints of different size, 75 and 3; nothing here states
	 * their ranges, so check the readers before changing either.
	 */
	public static final int DEFAULT_SOUND_VOLUME = 75;
	public static final int DEFAULT_SFX_VOLUME = 3;

	/**
	 * Each boolean default pairs by suffix with a sound key above, e.g.
	 * DEFAULT_SOUND_INCOMMING_CALL_START is false while DEFAULT_SOUND_INCOMMING_CALL_STOP is true.
	 */
	public static final boolean DEFAULT_SOUND_CONNECT = true;
	public static final boolean DEFAULT_SOUND_DISCONNECT = true;
	public static final boolean DEFAULT_SOUND_INCOMMING_CALL_START = false;
	public static final boolean DEFAULT_SOUND_INCOMMING_CALL_STOP = true;
	public static final boolean DEFAULT_SOUND_MESSAGE = true;
	public static final boolean DEFAULT_SOUND_OUTGOING_CALL_FAILED = true;
	public static final boolean DEFAULT_SOUND_OUTGOING_CALL_START = false;
	public static final boolean DEFAULT_SOUND_OUTGOING_CALL_STOP = false;
	public static final boolean DEFAULT_SOUND_SESSION = true;

	public static final boolean DEFAULT_VIBRATE_CALL = false;
	public static final boolean DEFAULT_VIBRATE_MESSAGE = true;
	public static final boolean DEFAULT_VIBRATE_SESSION = true;
	
	public static final String KEY_SOUND_MIC_BOOST = "ptt.sound.mic.boost";
	
	public static final String KEY_SOUND_SAMPLING_RATE = "ptt.sound.sampling.rate";
	
	/**
	 * Duplex playback is a boolean setting that defaults to false.
	 */
	public static final String KEY_SOUND_PLAY_DUPLEX = "ptt.sound.play.duplex";
	public static final boolean DEFAULT_SOUND_PLAY_DUPLEX = false;
	
	// The complexity of the Speex encoding
	public static final String KEY_SOUND_SPEEX_COMPLEXITY = "ptt.sound.speex.complexity";
	public static final int DEFAULT_SOUND_SPEEX_COMPLEXITY = 10;
	
	// The quality of the Speex encoding
	public static final String KEY_SOUND_SPEEX_QUALITY = "ptt.sound.speex.quality";
	public static final int DEFAULT_SOUND_SPEEX_QUALITY = 8;


	/**
	 * The map keys have no defaults in this interface.
	 */
	public static final String KEY_GEO_LAYER = "ptt.geo.layer";
	public static final String KEY_GEO_START_LAT = "ptt.geo.startlat";
	public static final String KEY_GEO_START_LON = "ptt.geo.startlon";
	public static final String KEY_GEO_START_ZOOM = "ptt.geo.startzoom";
	public static final String KEY_GEO_BRIGHTNESS = "ptt.geo.brightness";
	/**
	 * From here on, the location keys write the "user." prefix out literally rather than building
	 * it from USER_PREFIX, so changing USER_PREFIX would not move them.
	 */
	public static final String KEY_LBS_LOCAL_METHOD = "user.lbs.method";
	public static final String KEY_LBS_GPS_DELTA =  "user.lbs.gpsDelta";
	public static final int DEFAULT_LBS_GPS_DELTA = 50;
	public static final String KEY_LBS_SEND_INTERVAL = "user.lbs.sendInterval";
	/**
	 * Both interval defaults are longs written with a lowercase l suffix that looks like the digit
	 * one; the values are 30 and 15, not 301 and 151.
	 */
	public static final long DEFAULT_LBS_SEND_INTERVAL = 30l;
	public static final String KEY_LBS_FORCED_METHOD = "user.lbs.forcedMethod";
	public static final String KEY_LBS_LOCATE_INTERVAL = "user.lbs.locateInterval";
	public static final long DEFAULT_LBS_LOCATE_INTERVAL = 15l;
	
	public static final String KEY_IMSI_LOGIN = "ptt.imsi.login";
	public static final String KEY_IMSI = "ptt.imsi";
	
	public static final String KEY_NO_TLS = "ptt.notls";
	/**
	 * The four inactivity settings are ints, and each of their defaults is 0.
	 */
	public static final String KEY_INACTIVITY_MODE = "ptt.inactivity.mode";
	public static final int DEFAULT_INACTIVITY_MODE = 0;
	public static final String KEY_INACTIVITY_NOTIFICATION_TIME_MINUTES = "ptt.inactivity.notification.time";
	public static final int DEFAULT_INACTIVITY_NOTIFICATION_TIME_MINUTES = 0;
	public static final String KEY_INACTIVITY_NOTIFICATION_REPETITION_TIME_MINUTES = "ptt.inactivity.notification.repetition.time";
	public static final int DEFAULT_INACTIVITY_NOTIFICATION_REPETITION_TIME_MINUTES = 0;
	public static final String KEY_INACTIVITY_SOS_TIME_MINUTES = "ptt.inactivity.sos.time";
	public static final int DEFAULT_INACTIVITY_SOS_TIME_MINUTES =  0;

	public static final String KEY_GUI_COLOR_TEXT = "ptt.gui.color.text";
	public static final String DEFAULT_GUI_COLOR_TEXT  = "ptt.gui.color.text";
	
	public static final String KEY_GUI_COLOR_BACKGROUND = "ptt.gui.color.background";
	public static final String DEFAULT_GUI_COLOR_BACKGROUND= "ptt.gui.color.background";
	
	public static final String KEY_GUI_COLOR_ACTIVE_USER = "ptt.gui.color.active.user";
	public static final String DEFAULT_GUI_COLOR_ACTIVE_USER= "ptt.gui.color.active.user";
	
	public static final String KEY_GUI_COLOR_INACTIVE_USER = "ptt.gui.color.inactive.user";
	public static final String DEFAULT_GUI_COLOR_INACTIVE_USER= "ptt.gui.color.inactive.user";
	
	public static final String KEY_GUI_COLOR_ACTIVE_GROUP = "ptt.gui.color.active.group";
	public static final String DEFAULT_GUI_COLOR_ACTIVE_GROUP= "ptt.gui.color.active.group";
	
	public static final String KEY_GUI_COLOR_INACTIVE_GROUP = "ptt.gui.color.inactive.group";
	public static final String DEFAULT_GUI_COLOR_INACTIVE_GROUP = "ptt.gui.color.inactive.group";
	
	
	public static final String KEY_GUI_COLOR_PLAYED_BACKGROUND = "ptt.gui.color.played.background";
	
	public static final String KEY_GUI_COLOR_ACTIVE_SESSION = "ptt.gui.color.active.session";
	public static final String DEFAULT_GUI_COLOR_ACTIVE_SESSION= "ptt.gui.color.active.session";
	
	public static final String KEY_GUI_COLOR_INACTIVE_SESSION = "ptt.gui.color.inactive.session";
	public static final String DEFAULT_GUI_COLOR_INACTIVE_SESSION= "ptt.gui.color.inactive.session";
	
	public static final String KEY_GUI_COLOR_MISSED_SESSION = "ptt.gui.color.missed.session";
	public static final String DEFAULT_GUI_COLOR_MISSED_SESSION= "ptt.gui.color.missed.session";
	
	public static final String KEY_GUI_COLOR_PLAYBACK_ACTIVE = "ptt.gui.color.playback.active";
	
	public static final String KEY_GUI_EXPAND_ACTIVE_GROUP = "ptt.gui.clientlist.expandactive";
	
	/**
	 * Keys built from this prefix are compile-time constants too; e.g. KEY_GUI_SHOW_MAP becomes
	 * "user.ptt.gui.geoMapPanel.Visible".
	 */
	public static final String USER_PREFIX = "user.";
	public static final String KEY_STATUSID = USER_PREFIX + "ptt.status";
	public static final String KEY_STATUSVERSION = USER_PREFIX + "ptt.statusversion";
	public static final String KEY_GUI_SHOW_MAP = USER_PREFIX + "ptt.gui.geoMapPanel.Visible";
	public static final String KEY_GUI_SHOW_CONTACTS = USER_PREFIX + "ptt.gui.geoMapPanel.ShowContacts";
	public static final String KEY_GUI_SHOW_HISTORY = USER_PREFIX + "ptt.gui.callHistoryPanel.Visible";
	/**
	 * This key sits among the prefixed panel keys but is not built with USER_PREFIX; its full
	 * value is "ptt.gui.callHistoryPanel.Clear".
	 */
	public static final String KEY_GUI_CLEAR_HISTORY = "ptt.gui.callHistoryPanel.Clear";
	
	/**
	 * The literal prefix makes this value equal to USER_PREFIX + "lastTimestamp".
	 */
	public static final String KEY_LAST_TIMESTAMP = "user.lastTimestamp";
	
	/**
	 * Hotkey-Settings
	 */
	public static final String KEY_GUI_HOTKEY_SPACE = "ptt.gui.hotkey.space";
	/**
	 * KEY_GUI_HOTKEY_PAUSE maps to "ptt.gui.hotkey.break", so refer to the constant instead of
	 * rebuilding a key from the field name.
	 */
	public static final String KEY_GUI_HOTKEY_PAUSE = "ptt.gui.hotkey.break";
	public static final String KEY_GUI_HOTKEY_CTRL = "ptt.gui.hotkey.ctrl";
	public static final String KEY_GUI_HOTKEY_SHIFT = "ptt.gui.hotkey.shift";
	public static final String KEY_GUI_HOTKEY_ALT = "ptt.gui.hotkey.alt";
	public static final String KEY_GUI_HOTKEY_EXTENSION = "ptt.gui.hotkey.extension";
	public static final String KEY_GUI_HOTKEY_FUNCTION = "ptt.gui.hotkey.function";
	/**
	 * Despite the KEY_ prefix, these three fields are the int codes 0, 1 and 2, not String keys;
	 * they must stay distinct from one another.
	 */
	public static final int KEY_GUI_HOTKEY_FUNCTION_GROUP_CALL = 0;
	public static final int KEY_GUI_HOTKEY_FUNCTION_DISPATCHER_CALL = 1;
	public static final int KEY_GUI_HOTKEY_FUNCTION_DISPATCHER_SESSION = 2;
	
	/**
	 * Hardkey settings
	 */
	public static final String KEY_HARDKEY_DELAY_CALL_TIME_MS_SECONDS = "ptt.hardkey.delay.ms";
	public static final String KEY_HARDKEY_ANSWER_TIME_SECONDS = "ptt.hardkey.answer.time";
	public static final String KEY_HARDKEY_ANSWER_MODE = "ptt.hardkey.answer.mode";
	public static final String KEY_HARDKEY_SLEEP_MODE = "ptt.hardkey.sleep.mode";
	/**
	 * The defaults pair by suffix with the hardkey keys above: 3000 for the delay, 5 for the
	 * answer time, and 1 for each of the two modes.
	 */
	public static final int DEFAULT_HARDKEY_DELAY_CALL_TIME_MS_SECONDS = 3000;
	public static final int DEFAULT_HARDKEY_ANSWER_TIME_SECONDS = 5;
	public static final int DEFAULT_HARDKEY_SLEEP_MODE = 1;
	public static final int DEFAULT_HARDKEY_ANSWER_MODE = 1;
	
	/**
	 * Chat and SOS visibility are int settings that default to 1, not booleans like the sound
	 * flags, so readers compare numbers.
	 */
	public static final String KEY_GUI_SHOW_CHAT = "ptt.gui.chat.visibility";
	public static final int DEFAULT_GUI_SHOW_CHAT = 1;
	
	public static final String KEY_GUI_SHOW_SOS = "ptt.gui.sos.visibility";
	public static final int DEFAULT_GUI_SHOW_SOS= 1;


}
