/*
 * Holds a group and its outline, read from a WKT polygon string into integer coordinate pairs.
 * Both constructors run calcCoordinates, which removes the MULTIPOLYGON and POLYGON keywords,
 * longer one first so no MULTI is left, then reads each space-separated pair ended by a comma.
 * hashCode and getGroupId read the group, so they need the two-argument constructor's non-null
 * group.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;
import java.util.Vector;

public class GeoGroupTO implements NoObfuscate,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Each entry is {longitude, latitude}, both multiplied by 1E6 and truncated toward zero.
	 */
	private Vector<int[]> coordinates = new Vector<int[]>();
	private GroupTO group;


	public GeoGroupTO() {
		super();
	}

	public GeoGroupTO(GroupDescriptor groupDescriptor, String mySqlWkt) {
		super();

		this.group = new GroupTO(groupDescriptor);
		calcCoordinates(mySqlWkt);
	}

	/**
	 * no group descriptor is given, the group stays null
	 * @param mySqlWkt
	 */
	public GeoGroupTO(String mySqlWkt) {
		super();

		this.group = null;
		calcCoordinates(mySqlWkt);
	}


	@Override
	public int hashCode() {
		return this.group.getGroupId();
	}


	public int getGroupId() {
		return this.group.getGroupId();
	}

	public GroupTO getGroup() {
		return this.group;
	}

	public int getPolygonLength() {
		return this.coordinates.size();
	}

	/**
	 * Returns the internal Vector itself, so a caller's edits change this polygon.
	 */
	public Vector<int[]> getPolygonData() {
		return this.coordinates;
	}

	private void calcCoordinates(String wkt) {

		// eliminate header
		wkt = wkt.toUpperCase().replace("MULTIPOLYGON", "").toUpperCase().replace("POLYGON", "");

		int firstIndexOfSpace = wkt.indexOf(' ');
		int firstIndexOfComma = wkt.indexOf(',');

		// A pair is added only when a comma follows it. Example: "POLYGON((1 2,3 4))" becomes "((1
		// 2,3 4))", giving {1000000, 2000000}; the rest "3 4))" has no comma, so the loop ends
		// there.
		while( firstIndexOfComma != -1 ) {

			try {
				String lon = wkt.substring(0, firstIndexOfSpace);
				String lat = wkt.substring(firstIndexOfSpace + 1, firstIndexOfComma );

				// Opening brackets can only sit before a longitude and closing brackets only after
				// a latitude, so each side strips just its own kind.
				double longitude = Double.parseDouble(lon.replace("(", ""));
				double latitude = Double.parseDouble(lat.replace(")", ""));

				// coordinates are stored as integers scaled by 1E6
				this.coordinates.addElement(new int[]{
					(int)(longitude * 1E6),
					(int)(latitude * 1E6)}
				);

				// remove the first part of the string
				wkt = wkt.substring(firstIndexOfComma + 1);

				firstIndexOfSpace = wkt.indexOf(' ');
				firstIndexOfComma = wkt.indexOf(',');

			} catch(Exception ex) {
				// The pair that failed to parse is skipped by cutting through its comma, so every
				// pass shortens the string and the loop still ends.
				ex.printStackTrace();

				// skip the pair that could not be parsed
				wkt = wkt.substring(firstIndexOfComma + 1);

				firstIndexOfSpace = wkt.indexOf(' ');
				firstIndexOfComma = wkt.indexOf(',');
			}
		}
	}

}
