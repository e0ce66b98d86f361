package com.elvirix.obfuscated;

public class PositionWalker {

	public double fixLongitude = 10d; //"fixLonglitude"
	public double fixLatitude = 53d;  //"fixLatitude"
	public double longitudeMaxVariation = 0.6d; //"longlitudeMaxVariation"
	public double latitudeMaxVariation = 0.3d;  //"latitudeMaxVariation"
	public double longitudeVariation = 0.01d; //"longlitudeVariation"
	public double latitudeVariation = 0.01d;  //"latitudeVariation"
	
	public double longitude = 10d;
	public double latitude = 53d;
	
	private double randomA;
	private double randomB;
	private int stepCounter = -1;
	
	public PositionWalker(double fixLongitude, double fixLatitude,
			double longitudeMaxVariation, double latitudeMaxVariation,
			double longitudeVariation, double latitudeVariation) {

		this.fixLongitude = fixLongitude; //"fixLonglitude"
		this.fixLatitude = fixLatitude;  //"fixLatitude"
		this.longitudeMaxVariation = longitudeMaxVariation; //"longlitudeMaxVariation"
		this.latitudeMaxVariation = latitudeMaxVariation;  //"latitudeMaxVariation"
		this.longitudeVariation = longitudeVariation; //"longlitudeVariation"
		this.latitudeVariation = latitudeVariation;  //"latitudeVariation"
		
		this.longitude = fixLongitude;
		this.latitude = fixLatitude;
		

		
	}
	
	
	 
	/**
	 * The new longitude stays within half of longitudeMaxVariation of the fix. The latitude stays
	 * within the full latitudeMaxVariation.
	 */
	public void jitterTarget(){
		if(Math.random() > 0.5 ) {
			longitude = fixLongitude + Math.random() * longitudeMaxVariation / 2;
		} else {
			longitude = fixLongitude - Math.random() * longitudeMaxVariation / 2;
		}
		if(Math.random() > 0.5 ) {
			latitude = fixLatitude + Math.random() * latitudeMaxVariation;
		} else {
			latitude = fixLatitude - Math.random() * latitudeMaxVariation;
		}
	}
	
	/**
	 * Each call moves each coordinate by its variation or leaves it: a draw below 0.33 moves down,
	 * above 0.66 moves up, and anything between stays.
	 */
	public void walk(){
		stepCounter--;
		// A draw is kept for several calls. The reset at the end sets the counter to 0 to 19, so
		// one draw lasts 1 to 20 calls.
		if(stepCounter <0 ){
			randomA = Math.random();
		}
		if(randomA < 0.33d) {
			// A step that would leave fix plus or minus latitudeMaxVariation goes the other way
			// instead, so a position inside that band stays inside it.
			if(latitude - latitudeVariation >= fixLatitude - latitudeMaxVariation ) {
				latitude = latitude - latitudeVariation;
			} else {
				latitude = latitude + latitudeVariation;
			}
		}else if(randomA > 0.66d) {
			if(latitude + latitudeVariation <= fixLatitude + latitudeMaxVariation ) {
				latitude = latitude + latitudeVariation;
			} else {
				latitude = latitude - latitudeVariation;
			}
		}
		if(stepCounter <0 ){
			randomB = Math.random();
		}
		if(randomB < 0.33d) {
			// Same bounded step for longitude, using its own draw.
			if(longitude - longitudeVariation >= fixLongitude - longitudeMaxVariation ) {
				longitude = longitude - longitudeVariation;
			} else {
				longitude = longitude + longitudeVariation;
			}
		}else if(randomB > 0.66d) {
			if(longitude + longitudeVariation <= fixLongitude + longitudeMaxVariation ) {
				longitude = longitude + longitudeVariation;
			} else {
				longitude = longitude - longitudeVariation;
			}
		}
		if(stepCounter <0){
			stepCounter = (int) (Math.random()*100) %20;
		}

	}
	
	public PositionWalker copy() {

		// The copy starts at the fix point with a fresh step counter. The current position and
		// draws are not carried over.
		return new PositionWalker(fixLongitude, fixLatitude, longitudeMaxVariation, latitudeMaxVariation, longitudeVariation, latitudeVariation);
	}



}
