package de.zaldevex.telco.util.geo;

import com.elvirix.obfuscated.QuadKeys;
import com.elvirix.obfuscated.TextUtils;

import de.zaldevex.telco.util.NoObfuscate;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implement a quadKey based position.
 */
public class Tile implements NoObfuscate {

	public static final Log log = LogFactory.getLog(Tile.class);

	/** Latitude */
	public double north = Double.NEGATIVE_INFINITY;

	/** Longitude */
	public double west = Double.NEGATIVE_INFINITY;

	/**
	 * east and south are only ever derived in initialize().
	 */
	public double east = Double.NEGATIVE_INFINITY;

	public double south = Double.NEGATIVE_INFINITY;

	/**
	 * Integer.MIN_VALUE marks zoom, tileX and tileY as unset. Because of this, a tile x or y of
	 * exactly Integer.MIN_VALUE cannot be given.
	 */
	public int zoom = Integer.MIN_VALUE;

	public int tileX = Integer.MIN_VALUE;

	public int tileY = Integer.MIN_VALUE;

	/** The tile is a member of layer */
	public int layer = 4;

	/** to determine the put position in the gui */
	public int guiX;

	/** to determine the put position in the gui */
	public int guiY;

	/** This may be used to store the original quadKey as number */
	public long addressLong = Long.MIN_VALUE;

	/**
	 * This may be used to store the original quadKey as string
	 */
	public String addressString = null;

	/**
	 * Keyed by layer. The values are MessageFormat patterns whose arguments are filled in
	 * getUrl(): {0} server choice, {1} zoom, {2} tile x, {3} tile y, {4} quadKey.
	 */
	private static final Map<Integer, String> serverFormatMap = createServerFormatMap();

	private static Map<Integer, String> createServerFormatMap() {
		Map<Integer, String> m = new HashMap<Integer, String>();
		m.put(1,
				"https://{0,choice,0#a|1#b|2#c}.tile.openstreetmap.org/{1}/{2}/{3}.png");
		m.put(2,
				"https://ecn.t{0,choice,0#1|1#2|2#3|3#4|4#5|5#6}.tiles.virtualearth.net/tiles/r{4}?g=0");
		m.put(3, "https://mt{0,choice,0#0|1#1|2#2|3#3}.google.com/vt/lyr=m&x={2}&y={3}&z={1}");
		return m;
	}

	/**
	 * Stores the template under layer 4, the default layer of new tiles. It must follow the
	 * argument layout of serverFormatMap, and a later call replaces an earlier template.
	 */
	public static void setCustomTileProvider(final String url) {
		serverFormatMap.put(4, url);
	}

	public Tile(long addressLong) {
		this.addressLong = addressLong;
		initialize();
	}

	public Tile(long id, int layer) {
		this.addressLong = id;
		this.layer = layer;
		initialize();
	}

	public Tile(String quadKey) {
		this.addressString = quadKey;
		initialize();
	}

	public Tile(String quadKey, int layer) {
		this.addressString = quadKey;
		this.layer = layer;
		initialize();
	}

	/**
	 * Create a tile from lon and lat - will be validated in initialize()
	 *
	 * @param longitude double
	 * @param latitude  double
	 * @param zoom      int
	 */
	public Tile(double longitude, double latitude, int zoom) {
		this.west = longitude;
		this.north = latitude;
		this.zoom = zoom;
		initialize();
	}

	/**
	 * Create a new tile from lon, lat and zoom and a layer - will be validated in
	 * initialize()
	 *
	 * @param longitude double
	 * @param latitude  double
	 * @param zoom      int
	 * @param layer     int
	 */
	public Tile(double longitude, double latitude, int zoom, int layer) {
		this.west = longitude;
		this.north = latitude;
		this.zoom = zoom;
		this.layer = layer;
		initialize();
	}

	/**
	 * Create a new tile from x, y and zoom - will be validated in initialize()
	 *
	 * @param x int
	 * @param y int
	 * @param z int
	 */
	public Tile(int x, int y, int z) {
		this.tileX = x;
		this.tileY = y;
		this.zoom = z;
		initialize();
	}

	/**
	 * Create a new tile from x, y and zoom and layer - will be validated in
	 * initialize()
	 *
	 * @param x     int
	 * @param y     int
	 * @param z     int
	 * @param layer int
	 */
	public Tile(int x, int y, int z, int layer) {
		this.tileX = x;
		this.tileY = y;
		this.zoom = z;
		this.layer = layer;
		initialize();
	}

	/**
	 * Check and set values
	 */
	private void initialize() {

		// first priority
		if (this.addressLong != Long.MIN_VALUE) {
			// Exactly one source is used, in this order: addressLong, addressString,
			// tileX/tileY/zoom, then longitude/latitude. Every other position field is derived
			// from it.
			this.addressString = QuadKeys.toQuadKey(this.addressLong);
			this.zoom = QuadKeys.zoomFromId(this.addressLong);
			this.tileX = QuadKeys.tileXFromId(this.addressLong);
			this.tileY = QuadKeys.tileYFromId(this.addressLong);
			// west/north is the corner at tileX, tileY. east/south come from index + 1, the
			// opposite corner.
			this.west = QuadKeys.tileXToLon(this.tileX, this.zoom);
			this.north = QuadKeys.tileYToLat(this.tileY, this.zoom);
			this.east = QuadKeys.tileXToLon(this.tileX + 1, this.zoom);
			this.south = QuadKeys.tileYToLat(this.tileY + 1, this.zoom);
		}
		// second priority
		else if (this.addressString != null) {
			this.addressLong = QuadKeys.fromQuadKey(this.addressString);
			this.zoom = QuadKeys.quadKeyLength(this.addressString);
			this.tileX = QuadKeys.tileXFromId(this.addressLong);
			this.tileY = QuadKeys.tileYFromId(this.addressLong);
			this.west = QuadKeys.tileXToLon(this.tileX, this.zoom);
			this.north = QuadKeys.tileYToLat(this.tileY, this.zoom);
			this.east = QuadKeys.tileXToLon(this.tileX + 1, this.zoom);
			this.south = QuadKeys.tileYToLat(this.tileY + 1, this.zoom);
		}
		// third priority
		else if (this.tileX != Integer.MIN_VALUE && this.tileY != Integer.MIN_VALUE
				&& this.zoom != Integer.MIN_VALUE) {

			// wrap tilex for x direction
			if (this.tileX < 0) {
				// Negative indexes wrap around the axis. With n tiles per axis, x = -1 gives 1 % n
				// = 1 and then n - 1. x = -n gives 0 and then n, which the modulo below turns into
				// 0.
				this.tileX = this.tileX * -1 % QuadKeys.tilesPerAxis(this.zoom);
				this.tileX = QuadKeys.tilesPerAxis(this.zoom) - this.tileX;
			}

			if (this.tileY < 0) {
				this.tileY = this.tileY * -1 % QuadKeys.tilesPerAxis(this.zoom);
				this.tileY = QuadKeys.tilesPerAxis(this.zoom) - this.tileY;
			}

			// Indexes at or beyond n also wrap; for example, n + 2 becomes 2.
			this.tileX = this.tileX % QuadKeys.tilesPerAxis(this.zoom);
			this.tileY = this.tileY % QuadKeys.tilesPerAxis(this.zoom);

			this.addressLong = QuadKeys.tileIdFromTileXY(this.tileX, this.tileY, this.zoom);
			this.addressString = QuadKeys.quadKeyFromTileXY(this.tileX, this.tileY, this.zoom);
			this.west = QuadKeys.tileXToLon(this.tileX, this.zoom);
			this.north = QuadKeys.tileYToLat(this.tileY, this.zoom);
			this.east = QuadKeys.tileXToLon(this.tileX + 1, this.zoom); // tilex+1
			this.south = QuadKeys.tileYToLat(this.tileY + 1, this.zoom); // tiley+1
		}
		// lowest priority
		else if (this.west != Double.NEGATIVE_INFINITY && this.north != Double.NEGATIVE_INFINITY
				&& this.zoom != -1) {
			// Keys and tile indexes must be computed from the given point before west and north
			// are overwritten below.
			this.addressLong = QuadKeys.tileIdFromLatLon(this.west, this.north, this.zoom);
			this.addressString = QuadKeys.quadKeyFromLatLon(this.west, this.north, this.zoom);
			this.tileX = QuadKeys.lonToTileX(this.west, this.zoom);
			this.tileY = QuadKeys.latToTileY(this.north, this.zoom);
			// The given point is replaced by the tile's corner, so west and north no longer hold
			// the constructor arguments.
			this.west = QuadKeys.tileXToLon(this.tileX, this.zoom);
			this.north = QuadKeys.tileYToLat(this.tileY, this.zoom);
			this.east = QuadKeys.tileXToLon(this.tileX + 1, this.zoom);
			this.south = QuadKeys.tileYToLat(this.tileY + 1, this.zoom);
		}
	}

	/**
	 * Neighbours go through the x/y constructor, so stepping past an edge wraps to the opposite
	 * side, and the layer is kept.
	 */
	public Tile getNextXTile() {
		return new Tile(this.tileX + 1, this.tileY, this.zoom, this.layer);
	}

	public Tile getNextYTile() {
		return new Tile(this.tileX, this.tileY + 1, this.zoom, this.layer);
	}

	public Tile getPrevXTile() {
		return new Tile(this.tileX - 1, this.tileY, this.zoom, this.layer);
	}

	public Tile getPrevYTile() {
		return new Tile(this.tileX, this.tileY - 1, this.zoom, this.layer);
	}

	public Tile getRelativeTile(int dx, int dy) {
		return new Tile(this.tileX + dx, this.tileY + dy, this.zoom, this.layer);
	}

	/**
	 * Equality compares tile x, y, zoom and layer only. addressLong and addressString are not
	 * compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ok = false;
		if (o == null || !(o instanceof Tile))
			return ok;

		Tile t = (Tile) o;
		if (this.tileX == t.tileX)
			if (this.tileY == t.tileY)
				if (this.zoom == t.zoom)
					if (this.layer == t.layer)
						ok = true;
		return ok;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("<Tile tileX=\"");
		sb.append(this.tileX);

		sb.append("\" tileY=\"");
		sb.append(this.tileY);

		sb.append("\" adrStr=\"");
		sb.append(this.addressString);

		sb.append("\" lon=\"");
		sb.append(this.west);

		sb.append("\" lat=\"");
		sb.append(this.north);

		sb.append("\" layer=\"");
		sb.append(this.layer);

		sb.append("\"/>");

		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit key into an int. Layer is ignored, so tiles that differ only in layer
		// share a hash, which equals allows.
		return (int) (this.addressLong ^ (this.addressLong >>> 32));
	}

	/**
	 * Get the URL of the png tile
	 * 
	 * @return the png tile URL
	 */
	public String getUrl() {
		// Returns null when the layer has no template.
		String s = serverFormatMap.get(layer);
		if (s == null)
			return null;

		String adr = addressString;
		if (layer == 2) {
			// bing uses quadKeys in which a,b,c,d representing 0,1,2,3
			adr = TextUtils.replace(adr, "a", "0");
			adr = TextUtils.replace(adr, "b", "1");
			adr = TextUtils.replace(adr, "c", "2");
			adr = TextUtils.replace(adr, "d", "3");
		}

		// An invalid template makes MessageFormat throw IllegalArgumentException. The exception is
		// logged and null is returned.
		try {
			Random r = new Random();
			MessageFormat messageFormat = new MessageFormat(s);
			Format[] formats = messageFormat.getFormatsByArgumentIndex();
			int serverChoice = 0;
			// Picks a server alternative at random. For three alternatives the choice limits are
			// 0, 1, 2, and a random index 0..2 selects one. That limit value passed as argument 0
			// selects the matching alternative.
			if (formats[0] instanceof ChoiceFormat) {
				ChoiceFormat choiceFormat = (ChoiceFormat) formats[0];
				int max = choiceFormat.getLimits().length;
				int limitIndex = (int) (r.nextDouble() * max);
				serverChoice = (int) choiceFormat.getLimits()[limitIndex];
			}
			Object[] args = new Object[5];
			args[0] = serverChoice;
			// Zoom, x and y are passed as strings so that MessageFormat applies no number format.
			// 12345 stays 12345 instead of gaining a grouping separator.
			args[1] = Integer.toString(this.zoom);
			args[2] = Integer.toString(this.tileX);
			args[3] = Integer.toString(this.tileY);
			args[4] = adr;
			s = messageFormat.format(args);
		} catch (IllegalArgumentException e) {
			log.warn("Cannot format server address: " + e);
			return null;
		}
		return s;
	}

	public String getCopyrightNotice() {
		return getCopyrightNotice(this.layer);
	}

	static public String getCopyrightNotice(int layer) {
		// The year is taken from the current date on every call. An unknown layer, including the
		// custom layer 4, gives an empty string rather than null.
		Calendar cal = Calendar.getInstance(); // current date and time
		int year = cal.get(Calendar.YEAR);
		switch (layer) {
		case 1:
			return "Map data © " + year + " by OpenStreetMap.org";
		case 2:
			return "Map data © "+year+" by Microsoft / Bing";
		case 3:
			return "Map data © "+year+" by Google";
		default:
			return "";
		}

	}
}
