/*
 * Point with X and Y values and a method returning a scaled Coordinate.
 */
package com.elvirix.obfuscated;

public interface Coordinate {
	
	public double getX();
	
	public double getY();
	
	public Coordinate scale(double exagerate);
}
