/*
 * Serializable request holding a time range and a status filter; the constructor passes all three
 * arguments to init, which stores them unchanged in the public fields.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;
import java.util.Vector;

public class GeoGroupActivityRequestTO implements Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * request start time.
	 */
	public long requestDateFrom;

	/**
	 * request end time.
	 */
	public long requestDateUntil;

	/**
	 * status filter
	 */
	public Vector statusFilter = null;


	public GeoGroupActivityRequestTO(long dateFrom, long dateUntil, Vector statusFilter) {

		this.init(dateFrom, dateUntil, statusFilter);
	}


	private void init(long dateFrom, long dateUntil, Vector statusFilter) {
		this.requestDateFrom = dateFrom;
		this.requestDateUntil = dateUntil;

		// Only the reference is stored, so later changes to the caller's Vector show up in this
		// request.
		this.statusFilter = statusFilter;
	}
}
