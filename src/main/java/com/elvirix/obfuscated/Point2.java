package com.elvirix.obfuscated;

/**
 * Mutable 2D point. add, subtract and scale return a new Point2 and leave this one unchanged,
 * while setX and setY change it in place.
 */
public class Point2 implements Coordinate, Position {
	double x;
	double y;

	public Point2(double px, double py) {
		x = px;
		y = py;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	public String toString() {
		return "<Point x=\"" + x + "\" y=" + y + "\"/>";
	}

	public Coordinate add(Coordinate coordinate) {
		return new Point2(x + coordinate.getX(), y + coordinate.getY());
	}

	public Coordinate subtract(Coordinate coordinate) {
		return new Point2(x - coordinate.getX(), y - coordinate.getY());
	}

	@Override
	public Coordinate scale(double factor) {
		return new Point2(x * factor, y * factor);
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}
}
