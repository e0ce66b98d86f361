/*
 * Extends the customer record with a user count, an active-user count and raw certificate bytes.
 * Its copy constructor starts from the base defaults and then copies each base field through the
 * public setters. The result is a copy of the given customer plus the extra fields, which stay
 * zero or null until they are set.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.security.KeyStore;

public class CustomerInfoTO extends CustomerTO
{
	private static final long serialVersionUID = 1L;

	private int users;
	private int activeUsers;
	private byte[] certificate;  
	
	/**
	 * Copying through getters and setters can normalize values. A null passcode in c comes back as
	 * an empty string from getClientSettingsPasscode. Because equals compares only customerId,
	 * this object equals c.
	 */
	public CustomerInfoTO(CustomerTO c){
		this.setCustomerId(c.getCustomerId());
		this.setName(c.getName());
		this.setDescription( c.getDescription());
		this.setLatitude(c.getLatitude());
		this.setLongitude(c.getLongitude());
		this.setTlsRequired( c.isTlsRequired());
		this.setCallDataLogAge( c.getCallDataLogAge());
		this.setCallDataLogSpace( c.getCallDataLogSpace());
		this.setCallLogAge( c.getCallLogAge());
		this.setGroupLogAge( c.getGroupLogAge());
		this.setLocationLogAge( c.getLocationLogAge());
		this.setLoginLogAge( c.getLoginLogAge());
		this.setStatusLogAge( c.getStatusLogAge());
		this.setSupportedBy(c.getSupportedBy());
		this.setDefaultGroupId(c.getDefaultGroupId());
		this.setKeepAliveInterval(c.getKeepAliveInterval());
		this.setPositionMeasureInterval(c.getPositionMeasureInterval());
		this.setPositionSendInterval(c.getPositionSendInterval());
		this.setPositionMethodForced(c.getPositionMethodForced());
		this.setPositionMinDelta(c.getPositionMinDelta());
		this.setVolumeVoiceForced(c.getVolumeVoiceForced());
		this.setVolumeSignalForced(c.getVolumeSignalForced());
		this.setVolumeVoiceBoostForced(c.getVolumeVoiceBoostForced());
		this.setClientSettingsPasscode(c.getClientSettingsPasscode());
		this.setClientGeoLayer(c.getClientGeoLayer());
		this.setCellFallbackSupport(c.getCellFallbackSupport());
		this.setCustomerCallDuration(c.getCustomerCallDuration());
	}
	
	public CustomerInfoTO()
	{
	}

	public void setUsers(int users){
		this.users = users;
	}

	public int getUsers(){
		return users;
	}

	public void setActiveUsers(int active){
		this.activeUsers = active;
	}
	
	public int getActiveUsers(){
		return activeUsers;
	}

	public void setCertificate(KeyStore pfxData){
		
	}
	
	/**
	 * Stores the given array reference as is, so the caller and this object share the same bytes.
	 */
	public void setCertificate(byte[] pfxData){
		certificate = pfxData;
	}
	
	public byte[] getCertificate(){
		return certificate;
	}
}
