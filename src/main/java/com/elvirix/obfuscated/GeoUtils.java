package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MathFunc;

public class GeoUtils {
	
	public static double  kmPerDegree = 111.12;
	
	
	public static double planarDistance(Position p1, Position p2) {
		return Math.sqrt(MathFunc.pow(Math.abs(p1.getX()-p2.getX()),2.0)+
				MathFunc.pow(Math.abs(p1.getY()-p2.getY()),2.0));
		}

	public static double greatCircleDistance(Position p1, Position p2) {
		return sphericalDistanceKm(p1.getX(),p1.getY(),p2.getX(),p2.getY());
		}
	
	/**
	 * Great-circle distance in km (spherical law of cosines, earth radius 6371 km).
	 */
    public static double sphericalDistanceKm(double lon1, double lat1, double lon2, double lat2) {
        //convert to radians
        return MathFunc.acos(Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.cos(Math.toRadians(lon2) - Math.toRadians(lon1)))
            * 6371;
    }

	 public static double distanceMeters(Position p1, Position p2) {
		 return 1000*greatCircleDistance(p1, p2);
	 }

}
