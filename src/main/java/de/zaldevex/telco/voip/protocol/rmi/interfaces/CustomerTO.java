/*
 * Serializable customer record holding a name, a description, a map position, log retention
 * settings, client defaults such as keep-alive, position and volume values, and a call-duration
 * limit. Most int settings use -1 to mean "not set". Each has an int setter that forwards to an
 * Integer setter mapping null to -1, and a getter taking a default that returns the default only
 * when the stored value is -1. Identity rests on customerId alone, so equals and hashCode ignore
 * every other field. The no-argument constructor sets the starting values that the id constructor
 * and subclasses build on.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class CustomerTO implements Serializable {
	private static final long serialVersionUID = 3102691403522469021L;

	private String name;
	private boolean tlsRequired;
	private int callDataLogAge;
	private int callDataLogSpace;
	private int callLogAge;
	private int groupLogAge;
	private int locationLogAge;
	private int loginLogAge;
	private int statusLogAge;
	private int defaultGroupId;
	private double latitude;
	private double longitude;
	private int supportedBy;
	private int customerId;
	private String description;
	private int keepAliveInterval;
	private int positionMeasureInterval;
	private int positionSendInterval;
	private int positionMethodForced;
	private int positionMinDelta;
	private int volumeVoiceForced;
	private int volumeSignalForced;
	private int volumeVoiceBoostForced;
	private String settingsPasscode;
	private int clientGeoLayer;
	/**
	 * Tri-state: null means no setting, which is distinct from both true and false.
	 */
	private Boolean supportsCellFallback;
	/**
	 * The constructor sets -1, so getCustomerCallDuration(default) returns the default on a fresh
	 * object.
	 */
	private int maxCallDuration;
	
	/**
	 * Position starts as NaN, so hasPosition is false until both coordinates are set. Fields not
	 * named here start at 0, not -1; for example, getCallLogAge(30) on a fresh object returns 0
	 * rather than 30.
	 */
	public CustomerTO() {
		this.tlsRequired = false;
		this.defaultGroupId = 0;
		this.latitude = Double.NaN;
		this.longitude = Double.NaN;
		this.settingsPasscode = "";
		this.clientGeoLayer = -1;
		this.supportsCellFallback = null;
		this.maxCallDuration= -1;
	}

	/**
	 * Chains to the no-argument constructor first, so its defaults are in place before the id is
	 * set.
	 */
	public CustomerTO(int customerId) {
		this();
		this.customerId = customerId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTlsRequired(boolean tls) {
		setTlsRequired(Boolean.valueOf(tls));
	}

	/**
	 * Null maps to false, so the boolean field never needs a null state.
	 */
	public void setTlsRequired(Boolean tls) {
		if (tls == null) {
			this.tlsRequired = false;
		} else {
			this.tlsRequired = tls;
		}
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public int getCallDataLogAge() {
		return callDataLogAge;
	}
	/**
	 * Example: after setCallDataLogAge((Integer) null) the field is -1, so getCallDataLogAge(14)
	 * returns 14; a stored 0 is returned as 0.
	 */
	public int getCallDataLogAge(int defaultValue) {
		return callDataLogAge != -1 ? callDataLogAge : defaultValue;
	}

	/**
	 * Boxing and then delegating keeps one storage path for every setter pair. Passing an explicit
	 * -1 here therefore gives the same result as passing null.
	 */
	public void setCallDataLogAge(int callDataLogAge) {
		setCallDataLogAge(Integer.valueOf(callDataLogAge));
	}

	/**
	 * Null becomes -1, the same sentinel that the default-taking getter checks.
	 */
	public void setCallDataLogAge(Integer callDataLogAge) {
		this.callDataLogAge = callDataLogAge == null ? -1 : callDataLogAge
				.intValue();
	}

	public int getCallDataLogSpace() {
		return callDataLogSpace;
	}

	public int getCallDataLogSpace(int defaultValue) {
		return callDataLogSpace != -1 ? callDataLogSpace : defaultValue;
	}

	public void setCallDataLogSpace(int callDataLogSpace) {
		setCallDataLogSpace(Integer.valueOf(callDataLogSpace));
	}

	public void setCallDataLogSpace(Integer callDataLogSpace) {
		this.callDataLogSpace = callDataLogSpace == null ? -1 : callDataLogSpace
				.intValue();
	}

	public int getCallLogAge() {
		return callLogAge;
	}

	public int getCallLogAge(int defaultValue) {
		return callLogAge != -1 ? callLogAge : defaultValue;
	}

	public void setCallLogAge(int callLogAge) {
		setCallLogAge(Integer.valueOf(callLogAge));
	}

	public void setCallLogAge(Integer callLogAge) {
		this.callLogAge = callLogAge == null ? -1 : callLogAge.intValue();
	}

	public int getGroupLogAge() {
		return groupLogAge;
	}

	public int getGroupLogAge(int defaultValue) {
		return groupLogAge != -1 ? groupLogAge : defaultValue;
	}

	public void setGroupLogAge(int groupLogAge) {
		setGroupLogAge(Integer.valueOf(groupLogAge));
	}

	public void setGroupLogAge(Integer groupLogAge) {
		this.groupLogAge = groupLogAge == null ? -1 : groupLogAge.intValue();
	}

	public int getLocationLogAge() {
		return locationLogAge;
	}

	public int getLocationLogAge(int defaultValue) {
		return locationLogAge != -1 ? locationLogAge : defaultValue;
	}

	public void setLocationLogAge(int locationLogAge) {
		setLocationLogAge(Integer.valueOf(locationLogAge));
	}

	public void setLocationLogAge(Integer locationLogAge) {
		this.locationLogAge = locationLogAge == null ? -1 : locationLogAge
				.intValue();
	}

	public int getLoginLogAge() {
		return loginLogAge;
	}

	public int getLoginLogAge(int defaultValue) {
		return loginLogAge != -1 ? loginLogAge : defaultValue;
	}

	public void setLoginLogAge(int loginLogAge) {
		setLoginLogAge(Integer.valueOf(loginLogAge));
	}

	public void setLoginLogAge(Integer loginLogAge) {
		this.loginLogAge = loginLogAge == null ? -1 : loginLogAge.intValue();
	}

	public int getStatusLogAge() {
		return statusLogAge;
	}

	public int getStatusLogAge(int defaultValue) {
		return statusLogAge != -1 ? statusLogAge : defaultValue;
	}

	public void setStatusLogAge(int statusLogAge) {
		setStatusLogAge(Integer.valueOf(statusLogAge));
	}

	public void setStatusLogAge(Integer statusLogAge) {
		this.statusLogAge = statusLogAge == null ? -1 : statusLogAge.intValue();
	}

	@Override
	public String toString() {
		// A null description is left out, but an empty description still yields "name - "; a null
		// name prints as "null".
		return name + (description == null ? "" : " - " + description);
	}

	public int getDefaultGroupId() {
		return defaultGroupId;
	}

	/**
	 * A null group id is stored as -1, unlike the 0 that the constructor sets.
	 */
	public void setDefaultGroupId(int groupId) {
		setDefaultGroupId(Integer.valueOf(groupId));
	}

	public void setDefaultGroupId(Integer groupId) {
		this.defaultGroupId = groupId == null ? -1 : groupId.intValue();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only customerId. The instanceof check lets a subclass such as CustomerInfoTO
		// equal a plain CustomerTO with the same id.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CustomerTO)) {
			return false;
		}
		if (customerId != ((CustomerTO) obj).getCustomerId()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashCode consistent with equals comparing only the
		// id.
		return customerId;
	}

	public String getNamePlain() {
		// Requires name to be non-null; each space becomes an underscore, so "North Area" becomes
		// "North_Area".
		return name.replace(' ', '_');
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean hasPosition() {
		// True only when both coordinates are real numbers; a single NaN is enough to report no
		// position.
		return !(Double.isNaN(latitude) || Double.isNaN(longitude));
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean hasDescription() {
		// Treats an empty description as absent, which toString does not.
		return (description != null && !description.isEmpty());
	}

	public void setSupportedBy(int supportedBy) {
		setSupportedBy(Integer.valueOf(supportedBy));
	}

	public void setSupportedBy(Integer supportedBy) {
		// Null maps to -1, and isSupported counts -1 as supported because only 0 means
		// unsupported.
		this.supportedBy = supportedBy == null ? -1 : supportedBy.intValue();
	}

	public int getSupportedBy() {
		return supportedBy;
	}

	public boolean isSupportedBy(int supportedBy) {
		// Exact comparison against the stored value, so passing -1 matches a null that was set
		// earlier.
		return this.supportedBy == supportedBy;
	}

	public boolean isSupported() {
		// A fresh object holds 0 here and so reports unsupported.
		return supportedBy != 0;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		setKeepAliveInterval(Integer.valueOf(keepAliveInterval));
	}

	public void setKeepAliveInterval(Integer keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval == null ? -1
				: keepAliveInterval.intValue();
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public int getKeepAliveInterval(int defaultValue) {
		return keepAliveInterval != -1 ? keepAliveInterval : defaultValue;
	}

	public void setPositionMeasureInterval(int positionMeasureInterval) {
		setPositionMeasureInterval(Integer.valueOf(positionMeasureInterval));
	}

	public void setPositionMeasureInterval(Integer positionMeasureInterval) {
		this.positionMeasureInterval = positionMeasureInterval == null ? -1
				: positionMeasureInterval.intValue();
	}

	public int getPositionMeasureInterval() {
		return positionMeasureInterval;
	}

	public int getPositionMeasureInterval(int defaultValue) {
		return positionMeasureInterval != -1 ? positionMeasureInterval
				: defaultValue;
	}

	public void setPositionSendInterval(int positionSendInterval) {
		setPositionSendInterval(Integer.valueOf(positionSendInterval));
	}

	public void setPositionSendInterval(Integer positionSendInterval) {
		this.positionSendInterval = positionSendInterval == null ? -1
				: positionSendInterval.intValue();
	}

	public int getPositionSendInterval() {
		return positionSendInterval;
	}

	public int getPositionSendInterval(int defaultValue) {
		return positionSendInterval != -1 ? positionSendInterval
				: defaultValue;
	}

	public void setPositionMethodForced(int positionMethodForced) {
		setPositionMethodForced(Integer.valueOf(positionMethodForced));
	}

	public void setPositionMethodForced(Integer positionMethodForced) {
		this.positionMethodForced = positionMethodForced == null ? -1
				: positionMethodForced.intValue();
	}

	public int getPositionMethodForced() {
		return positionMethodForced;
	}

	public int getPositionMethodForced(int defaultValue) {
		return positionMethodForced != -1 ? positionMethodForced
				: defaultValue;
	}

	public void setPositionMinDelta(int positionMinDelta) {
		setPositionMinDelta(Integer.valueOf(positionMinDelta));
	}

	public void setPositionMinDelta(Integer positionMinDelta) {
		this.positionMinDelta = positionMinDelta == null ? -1
				: positionMinDelta.intValue();
	}

	public int getPositionMinDelta() {
		return positionMinDelta;
	}

	public int getPositionMinDelta(int defaultValue) {
		return positionMinDelta != -1 ? positionMinDelta : defaultValue;
	}

	public void setVolumeVoiceForced(int volumeVoiceForced) {
		setVolumeVoiceForced(Integer.valueOf(volumeVoiceForced));
	}

	public void setVolumeVoiceForced(Integer volumeVoiceForced) {
		this.volumeVoiceForced = volumeVoiceForced == null ? -1
				: volumeVoiceForced.intValue();
	}

	public int getVolumeVoiceForced() {
		return volumeVoiceForced;
	}

	public int getVolumeVoiceForced(int defaultValue) {
		return volumeVoiceForced != -1 ? volumeVoiceForced : defaultValue;
	}

	public void setVolumeSignalForced(int volumeSignalForced) {
		setVolumeSignalForced(Integer.valueOf(volumeSignalForced));
	}

	public void setVolumeSignalForced(Integer volumeSignalForced) {
		this.volumeSignalForced = volumeSignalForced == null ? -1
				: volumeSignalForced.intValue();
	}

	public int getVolumeSignalForced() {
		return volumeSignalForced;
	}

	public int getVolumeSignalForced(int defaultValue) {
		return volumeSignalForced != -1 ? volumeSignalForced : defaultValue;
	}

	public void setVolumeVoiceBoostForced(int volumeVoiceBoostForced) {
		setVolumeVoiceBoostForced(Integer.valueOf(volumeVoiceBoostForced));
	}

	public void setVolumeVoiceBoostForced(Integer volumeVoiceBoostForced) {
		this.volumeVoiceBoostForced = volumeVoiceBoostForced == null ? -1
				: volumeVoiceBoostForced.intValue();
	}

	public int getVolumeVoiceBoostForced() {
		return volumeVoiceBoostForced;
	}

	public int getVolumeVoiceBoostForced(int defaultValue) {
		return volumeVoiceBoostForced != -1 ? volumeVoiceBoostForced
				: defaultValue;
	}
	
	public void setCellFallbackSupport(Boolean support) {
		this.supportsCellFallback = support;
	}

	public Boolean getCellFallbackSupport() {
		return supportsCellFallback;
	}

	public boolean getCellFallbackSupport(boolean defaultValue) {
		// Unboxes the stored Boolean when it is set and otherwise returns the default; the
		// no-argument getter returns the raw value, including null.
		return supportsCellFallback != null ? supportsCellFallback : defaultValue;
	}

	/**
	 * Stores the value directly, without the null-to-(-1) mapping that the other settings use.
	 */
	public void setCustomerCallDuration(int duration) {
		this.maxCallDuration= duration;
	}
	
	public int getCustomerCallDuration() {
		return maxCallDuration;
	}

	public int getCustomerCallDuration(int defaultValue) {
		return maxCallDuration!= -1 ? maxCallDuration : defaultValue;
	}

	public String getClientSettingsPasscode() {
		// Never returns null: a passcode set to null reads back as an empty string.
		return settingsPasscode != null ? settingsPasscode : "";
	}

	public void setClientSettingsPasscode(String passcode) {
		this.settingsPasscode = passcode;
	}

	public int getClientGeoLayer() {
		// There is no default-taking getter here; the constructor's -1 is returned as is.
		return clientGeoLayer;
	}

	public void setClientGeoLayer(int value) {
		this.clientGeoLayer = value;
	}
}
