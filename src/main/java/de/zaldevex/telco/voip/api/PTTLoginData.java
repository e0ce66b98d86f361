/*
 * Login credentials in one of two forms: an IMSI with a password, or a customer and username with
 * a password. The password is kept only as an MD5 hex string. A value that already looks like MD5
 * is kept as given; anything else is hashed with the lower-cased IMSI or username appended.
 * useImsi and useUsername show which form was built. equals and hashCode use customer, IMSI,
 * password hash and username, not autologin or device info.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.util.MD5;

public class PTTLoginData {
	private String deviceTypeInfo;
	private boolean autologin = false;
	private String customer;
	private String username;
	private String imsi;
    private String password;

	/**
	 * Null IMSI or password throws IllegalArgumentException, so an instance always has a password
	 * hash.
	 */
	public PTTLoginData(String imsi, String password) {
		if (imsi == null || password == null) {
			throw new java.lang.IllegalArgumentException("login data");
		}
		this.imsi = imsi;
		if (MD5.isMD5String(password)) {
			this.password = password;
		} else {
			// For example, password "secret" with IMSI "ABC" is hashed as "secretabc".
			this.password = MD5.getMD5HexAscii(password + imsi.toLowerCase());
		}
	}

	public PTTLoginData(String customer, String username, String password ){
		if (customer == null || username == null || password == null) {
			throw new java.lang.IllegalArgumentException("login data");
		}
		this.customer = customer;
		this.username = username;
		if (MD5.isMD5String(password)) {
			this.password = password;
		} else {
			// The username, lower-cased, is the appended part in this form, so "Bob" and "bob"
			// produce the same hash.
			this.password = MD5.getMD5HexAscii(password + username.toLowerCase());
		}
	}
	public String getDeviceTypeInfo(){
		return this.deviceTypeInfo;
	}


	public boolean useUsername() {
		return username != null;
	}

	public boolean useImsi() {
		return imsi != null;
	}

	public String getCustomer() {
		return customer;
	}

	public String getImsi() {
		return imsi;
	}

	public String getMd5password() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Leaves the password hash out of the text; the IMSI form is shown whenever an IMSI is set.
	 */
	public String toString() {
		if( imsi == null){
			return "L[c=" + customer + ", u=" +  username +"]";
		}
		return "L[i=" + imsi + "]";
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((customer == null) ? 0 : customer.hashCode());
		result = prime * result + ((imsi == null) ? 0 : imsi.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PTTLoginData other = (PTTLoginData) obj;
		if (customer == null) {
			if (other.customer != null) {
				return false;
			}
		} else if (!customer.equals(other.customer)) {
			return false;
		}
		if (imsi == null) {
			if (other.imsi != null) {
				return false;
			}
		} else if (!imsi.equals(other.imsi)) {
			return false;
		}
		if (password == null) {
			if (other.password != null) {
				return false;
			}
		} else if (!password.equals(other.password)) {
			return false;
		}
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the autologin
	 */
	public boolean isAutologin() {
		return autologin;
	}

	/**
	 * @param autologin the autologin to set
	 */
	public void setAutologin(boolean autologin) {
		this.autologin = autologin;
	}

	public void setDeviceTypeInfo(String deviceTypeInfo) {
		this.deviceTypeInfo = deviceTypeInfo;
	}



}
