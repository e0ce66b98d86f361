/*
 * Maps integer icon ids to an ARGB colour and a GIF resource path, using two parallel lookup
 * tables built lazily on the first call that needs them. The public ICONID constants are indexes
 * into those tables, and several status-named ids share a slot with a colour-named id, so
 * ICONID_SOS and ICONID_RED2 both read slot 13. Lookups check the id against the table size and
 * fall back to white and the placeholder icon when it is out of range. The first build also reads
 * design.properties once to choose the green used for the online slot.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class PTTStatusColors implements NoObfuscate {
    /** red */
		public final static int						ICONID_SOS = 13;
    
		public final static int						ICONID_GREEN = 1;

    /** gray */
		public final static int						ICONID_DISCONNECTED = 5;

		/**
		 * Shares slot 0 with ICONID_NONE, so table lookups for it return white and the placeholder
		 * path; getResourceStringOffline is a separate fixed path.
		 */
		public final static int						ICONID_OFFLINE = 0;

    /** white */
		public final static int						ICONID_NONE = 0;

    /** yellowgreen */
		public final static int						ICONID_SPEAKING = 16;

    /** green */
		public final static int						ICONID_ONLINE = 1;

    /** dark grey */
		public final static int						ICONID_UNAVAILABLE = 7;

    /** magenta */
		public final static int						ICONID_BUSY = 8;

    /** blue */
		public final static int						ICONID_UNKNOWN = 3;

		/**
		 * Colour-named ids covering slots 2 to 16; the status-named ids above are aliases onto
		 * these same slots or onto slots 0 and 1.
		 */
		public final static int						ICONID_TURQUOISE = 2;
		public final static int						ICONID_BLUE1 = 3;
		public final static int						ICONID_BLUE2 = 4;
		public final static int						ICONID_ORANGE1 = 9;
		public final static int						ICONID_ORANGE2 = 10;
		public final static int						ICONID_PINK = 11;
		public final static int						ICONID_RED1 = 12;
		public final static int						ICONID_RED2 = 13;
		public final static int						ICONID_VIOLET = 14;
		public final static int						ICONID_YELLOW = 15;
		public final static int						ICONID_YELLOWGREEN = 16;
		public final static int						ICONID_GREY1 = 5;
		public final static int						ICONID_GREY2 = 6;
		public final static int						ICONID_GREY3 = 7;
		/**
		 * Table size, which must stay one more than the highest id (16), since init writes with
		 * setElementAt, and that throws ArrayIndexOutOfBoundsException at or past the size.
		 */
		private final static int					ICON_COUNT = 17;


		private final static String					RESOURCE_DIRECTORY	= "status_icons"	;
		/**
		 * Stays null until init runs, and this null is the only test init uses to decide whether
		 * to build both tables.
		 */
		private static Vector									argbColors					= null;
		private static Vector									resourceStrings			= null;
	        /**
	         * Filled only during the first init, so later changes to the file are not reread.
	         */
	        private static Properties designProps = new Properties();
	


    /**
     * For example, id 8 gives 0xffd90093, while -1 or 17 fall back to 0xffffffff.
     */
    public static int getARGBColor(int iconid) {
	init();
	if (iconid < 0 || iconid >= getCount()) {
	    return PTTStatusColors.getARGBColorUnknown();
	}
	else {
	    return ((Integer)argbColors.elementAt(iconid)).intValue();
	}
    }

    /**
     * Uses the same bounds check, giving /status_icons/magenta.gif for id 8 and the placeholder
     * path otherwise.
     */
    public static String getResourceString(int iconid) {
	init();
	if (iconid < 0 || iconid >= getCount()) {
	    return PTTStatusColors.getResourceStringUnknown();
	}
	else {
	    return ((String)resourceStrings.elementAt(iconid));
	}
    }

    /**
     * Runs init itself, so it is valid as a first call; it is always ICON_COUNT, 17, because
     * setSize fixed the length.
     */
    public static int getCount() {
	init();
	return argbColors.size();
    }

    public static String getResourceStringDisconnected() {
	return PTTStatusColors.getDirectoryPrefix() + "grey1.gif";
    }

    public static String getResourceStringOffline() {
	return PTTStatusColors.getDirectoryPrefix() + "red1.gif";
    }

    public static String getResourceStringUnknown() {
	return PTTStatusColors.getDirectoryPrefix() + "placeholder.gif";
    }

    /**
     * Synchronized so two first callers cannot both build the tables; later calls return at the
     * null check.
     */
    private static synchronized void init() {

	if (argbColors == null) {
	    argbColors = new Vector(PTTStatusColors.ICON_COUNT);
	    // setSize fills the vector with 17 nulls so the setElementAt calls below can address any
	    // slot, since a new Vector has size 0.
	    argbColors.setSize(PTTStatusColors.ICON_COUNT);
	    resourceStrings = new Vector(PTTStatusColors.ICON_COUNT);
	    resourceStrings.setSize(PTTStatusColors.ICON_COUNT);
	    Integer onlineColor = new Integer(0xff00ff00);
            try{
		// A missing resource gives a null stream, the load then fails, and the empty catch keeps
		// the default 0xff00ff00 online colour.
		InputStream designStream =
				de.zaldevex.telco.voip.protocol.PTTStatusColors.class.getClassLoader().getResourceAsStream("design.properties");
		try {
		    de.zaldevex.telco.voip.protocol.PTTStatusColors.designProps.load(designStream);
		} finally {
		    if (designStream != null) {
			designStream.close();
		    }
		}
                // Only the key's presence matters: it switches to the fixed 0xff00a774, and the
                // value itself is never read.
                if(de.zaldevex.telco.voip.protocol.PTTStatusColors.designProps.getProperty("ptt.gui.color.status.online")!=null){
		// the design defines its own online colour
		onlineColor = new Integer(0xff00a774);
                }
                }catch (Exception ex){}
	    // Every slot from 0 to 16 gets a colour below, so no in-range lookup returns null; slot 0
	    // uses the same white as getARGBColorUnknown.
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffffffff), PTTStatusColors.ICONID_NONE);
	    PTTStatusColors.argbColors.setElementAt(new Integer(onlineColor.intValue()), PTTStatusColors.ICONID_ONLINE);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xff00ffff), PTTStatusColors.ICONID_TURQUOISE);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xff00aaf0), PTTStatusColors.ICONID_BLUE1);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xff9090ff), PTTStatusColors.ICONID_BLUE2);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffdedede), PTTStatusColors.ICONID_DISCONNECTED);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffb8b8b8), PTTStatusColors.ICONID_GREY2);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xff808080), PTTStatusColors.ICONID_UNAVAILABLE);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffd90093), PTTStatusColors.ICONID_BUSY);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffd99300), PTTStatusColors.ICONID_ORANGE1);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffd94600), PTTStatusColors.ICONID_ORANGE2);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffd900d9), PTTStatusColors.ICONID_PINK);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xfff00000), PTTStatusColors.ICONID_RED1);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffff6c6c), PTTStatusColors.ICONID_RED2);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffce6cff), PTTStatusColors.ICONID_VIOLET);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffffff00), PTTStatusColors.ICONID_YELLOW);
	    PTTStatusColors.argbColors.setElementAt(new Integer(0xffaaf000), PTTStatusColors.ICONID_YELLOWGREEN);

	    // Slot 0 reuses the placeholder path, so ICONID_NONE and an out-of-range id show the same
	    // icon.
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getResourceStringUnknown(), PTTStatusColors.ICONID_NONE);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "green.gif", PTTStatusColors.ICONID_GREEN);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "turquoise.gif", PTTStatusColors.ICONID_TURQUOISE);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "blue1.gif", PTTStatusColors.ICONID_BLUE1);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "blue2.gif", PTTStatusColors.ICONID_BLUE2);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "grey1.gif", PTTStatusColors.ICONID_DISCONNECTED);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "grey2.gif", PTTStatusColors.ICONID_GREY2);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "grey3.gif", PTTStatusColors.ICONID_UNAVAILABLE);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "magenta.gif", PTTStatusColors.ICONID_BUSY);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "orange1.gif", PTTStatusColors.ICONID_ORANGE1);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "orange2.gif", PTTStatusColors.ICONID_ORANGE2);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "pink.gif", PTTStatusColors.ICONID_PINK);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "red1.gif", PTTStatusColors.ICONID_RED1);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "red2.gif", PTTStatusColors.ICONID_RED2);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "violet.gif", PTTStatusColors.ICONID_VIOLET);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "yellow.gif", PTTStatusColors.ICONID_YELLOW);
	    PTTStatusColors.resourceStrings.setElementAt(PTTStatusColors.getDirectoryPrefix() + "yellowgreen.gif", PTTStatusColors.ICONID_YELLOWGREEN);
	}
    }

    /**
     * Skips init and returns the colour stored for ICONID_DISCONNECTED.
     */
    public static int getARGBColorDisconnected() {
	return 0xffdedede;
    }

    public static int getARGBColorUnknown() {
	return 0xffffffff;
    }

    /**
     * Gives "/status_icons/", so every path is root-relative, such as /status_icons/red1.gif.
     */
    private static String getDirectoryPrefix() {
	return "/" + PTTStatusColors.RESOURCE_DIRECTORY + "/";
    }
}
