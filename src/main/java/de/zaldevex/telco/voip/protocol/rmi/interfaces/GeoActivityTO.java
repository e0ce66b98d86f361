/*
 * Serializable count record for one combination of user, status and location method, with public
 * mutable fields.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;

public class GeoActivityTO implements NoObfuscate, Serializable {
	private static final long serialVersionUID = 1L;
	
	public int userId;
	public int statusId;
	public int count;
	public int locationMethod;

	/**
	 * The parameters run userId, statusId, locationMethod, count, which is not the field order;
	 * count comes last.
	 */
	public GeoActivityTO( int userId, int statusId, int locationMethod, int count) {
		super();
		this.userId = userId;
		this.statusId = statusId;
		this.count = count;
		this.locationMethod = locationMethod;
	}

	@Override
	public String toString() {
		return "userId="+userId+", statusId="+statusId+", location method="+locationMethod+", count="+count;
	}

}
