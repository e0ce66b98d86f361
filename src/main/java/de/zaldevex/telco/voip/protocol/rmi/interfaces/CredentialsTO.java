/*
 * Serializable holder of a user's identity and login data: names, ids, favoured status, status
 * definition version, a licence number, and an optional day-licence flag with its validity dates.
 * Values are set field by field and read back unchanged, because no setter validates or derives
 * anything. toString gives a short diagnostic line covering a subset of the fields.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;
import java.util.Date;

/**
 * contains info about a user
 * 
 */
public class CredentialsTO implements Serializable
{
	private static final long serialVersionUID = -4767075821431745651L;
	
	private String alias;
	private String imsi;
	private String username;
	private int favoredStatusId;
	private int statusDefVersion;
	private int customerId;
	private int userId;
	private int licence;
	/**
	 * The day-licence flag starts off and both dates start null; nothing here ties the dates to
	 * the flag, so callers must set them consistently.
	 */
	private boolean dayLicence = false;
	private Date dayLicenceFrom = null;
	private Date dayLicenceUntil = null;
	
	public String getAlias() 
	{
		return alias;
	}

	public void setAlias(String alias) 
	{
		this.alias = alias;
	}

	public String getImsi() 
	{
		return imsi;
	}

	public void setImsi(String imsi) 
	{
		this.imsi = imsi;
	}

	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String username) 
	{
		this.username = username;
	}

	public int getFavoredStatusId() 
	{
		return favoredStatusId;
	}

	public void setFavoredStatusId(int favoredStatusId) 
	{
		this.favoredStatusId = favoredStatusId;
	}

	public int getStatusDefVersion()
	{
		return statusDefVersion;
	}

	public void setStatusDefVersion(int statusDefVersion)
	{
		this.statusDefVersion = statusDefVersion;
	}

	@Override
	public String toString()
	{
		// Builds one line with short keys. For example, customerId 7 and username u1 with nothing
		// else set give "c: 7 u: u1 i: null a: null s: 0 d: 0 l: off". userId, licence and the two
		// dates are left out.
		StringBuilder sb = new StringBuilder();
		sb.append( "c: ");
		sb.append( customerId);
		sb.append( " u: ");
		sb.append( username);
		sb.append( " i: ");
		sb.append( imsi);
		sb.append( " a: ");
		sb.append( alias);
		sb.append( " s: ");
		sb.append( favoredStatusId);
		sb.append( " d: ");
		sb.append( statusDefVersion);
		sb.append( " l: ");
		sb.append( dayLicence? "yes" : "off");
		return sb.toString();
	}

	public int getCustomerId() {
		return customerId;
	}
	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	/**
	 * Reports only the flag; dayLicenceFrom and dayLicenceUntil are not consulted.
	 */
	public boolean useDayLicence()
	{
		return dayLicence;
	}
	public void setDayLicence( boolean dayLicence) {
		this.dayLicence = dayLicence;
	}
	public void setLicence(int licence)
	{
		this.licence = licence;
	}
	public int getLicence()
	{
		return licence;
	}
	public Date getDayLicenceFrom()
	{
		return dayLicenceFrom;
	}
	public void setDayLicenceFrom(Date dayLicenceFrom)
	{
		this.dayLicenceFrom = dayLicenceFrom;
	}
	public Date getDayLicenceUntil()
	{
		return dayLicenceUntil;
	}
	public void setDayLicenceUntil(Date dayLicenceUntil)
	{
		this.dayLicenceUntil = dayLicenceUntil;
	}
}
