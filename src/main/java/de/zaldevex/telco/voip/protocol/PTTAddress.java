package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.regexp.RE;

/*
 * Global Id definition:
 *    <username>#<groupname>$<customername>@<servername>
 * 
 * Values of empty vars are null
 * 
 * A username and a groupname are never both set.
 * 
 * Examples: 
 * - <username>$<customername>@<servername>		
 * - <username>$<customername>
 * - <username>@<servername>
 * - <username>
 * - #<groupname>$<customername>
 * - #<groupname>@<servername>
 * - #<groupname>
 * etc.
 */

/** 
 * @class PTTAddress
 * 
 * Provides the PTTAddress data structure. 
 * It contains basic functions to parse PTTAddress Strings.
 * 
 * */
public class PTTAddress implements NoObfuscate {

	/**
	 * These separators must appear in the order #, $, @ within one address; parseOne rejects any
	 * other order or a repeat.
	 */
	public static final String SEPARATOR_SERVER = "@";
	public static final String SEPARATOR_CUSTOMER = "$";
	public static final String SEPARATOR_GROUP = "#";
	public static final String SEPARATOR_ADDRESS = ";";
	public static final String SEPARATOR_PORT = ":";
	
	/**
	 * All fields stay null and port stays 0; parseOne fills them through setField.
	 */
	public PTTAddress() {
		
	}
	
	/**
	 * Contructor of PTTAddress. Parses input information and stores it. 
	 * @param username
	 * @param group
	 * @param customer
	 * @param server
	 */
	public PTTAddress(String username, String group, String customer, String server) {
		this.username = username;
		this.group = group;
		this.customer = customer;
		// server may contain host:port
		this.server = server;
		// The split uses the last colon, so "h:5000" gives host "h". Port is not parsed here and
		// stays 0.
		if (null != server && server.lastIndexOf(PTTAddress.SEPARATOR_PORT) > -1){
			int pos = server.lastIndexOf(PTTAddress.SEPARATOR_PORT);
			this.host = server.substring(0, pos);
		}else{
			this.host = server;
		}
	}
	
	/**
	 * @param username
	 * @param group
	 * @param customer
	 * @param server
	 * @param port
	 */
	public PTTAddress(String username, String group, String customer, String server, int port){
		this.username = username;
		this.group = group;
		this.customer = customer;
		this.server = server;
		this.host = server;
		this.port = port;

		// Port 4374 and 0 leave server as the bare host. Any other port is appended, e.g. port
		// 5000 gives server "h:5000". Host never carries the port.
		if (port != PTTProtocol.PTTSERVER_LISTEN_PORT && port != 0){
			this.server = this.server + PTTAddress.SEPARATOR_PORT + String.valueOf(port);
		}
	}
	
	public static String buildUrl(PTTAddress me) {
		if (me == null)
			return null;
		if (me.host == null)
			return null;
		
		if (me.port == 0)
			return null;

		if (me.customer == null)
			return null;

		if (me.username == null)
			return null;
		
		String url = "http://";
		url += me.host;
		url += "/";
		url += me.port;
		url += "/avatar/";
		url += me.customer.toLowerCase();
		url += "/";
		url += me.username.toLowerCase();

		return url;
	}

	/**
	 * Built from server instead of host, so any ":port" already held in server stays in the URL.
	 */
	public String getUrl() {
		if (server == null)
			return null;
		
		if (port == 0)
			return null;

		if (customer == null)
			return null;

		if (username == null)
			return null;
		
		String url = "http://";
		url += server;
		url += "/";
		url += port;
		url += "/avatar/";
		url += customer.toLowerCase();
		url += "/";
		url += username.toLowerCase();

		return url;
	}
	
	/**
	 * Parses a list of addresses separated by ";". 
	 * @param addresses as String
	 * @return PTTAddress array
	 */
	public static PTTAddress[] parseList(String addresses) {
		Vector<PTTAddress> vads = new Vector<PTTAddress>();
		int i = 0;
		int i2;
		while (i < addresses.length()) {
			i2 = addresses.indexOf(';', i);
			if (i2 == -1) i2 = addresses.length();
			vads.addElement(PTTAddress.parseOne(addresses.substring(i, i2)));
			i = i2 + 1;
		}
		PTTAddress[] ownusrs = new PTTAddress[vads.size()];
		for (i = 0; i < ownusrs.length; ++i)
			ownusrs[i] = vads.elementAt(i);
		return ownusrs;
	}
	
	/**
	 * Parser for PTTAddress Strings. Merges all input Parts into a new PTTAddress element and returns it.
	 * @param addr
	 * @return PTTAddress
	 */
	public static PTTAddress parseOne(String addr) {
		if (addr == null) {
			throw new IllegalArgumentException("global id is null");
		}
		// Only outer whitespace is removed; inner characters go into the fields unchanged.
		addr = addr.trim();
		if (addr.length() == 0) {
			throw new IllegalArgumentException("empty global id");
		}
		int i = 0;
		PTTAddress addrStructure = new PTTAddress();
		StringBuffer bfadr = new StringBuffer();
		char ch = addr.charAt(i++);
		int state = -1;
		for (;;) {
			if (ch == '#') {
				// A '#' after another '#', '$' or '@' is out of order.
				if (state >= 1) {
					throw new IllegalArgumentException("invalid global id");
				}
				addrStructure.setField(state, bfadr);
				state = 1;
			} else if (ch == '$') {
				if (state >= 2) {
					throw new IllegalArgumentException("invalid global id");
				}
				addrStructure.setField(state, bfadr);
				state = 2;
			} else if (ch == '@') {
				if (state >= 3) {
					throw new IllegalArgumentException("invalid global id");
				}
				addrStructure.setField(state, bfadr);
				state = 3;
			} else {
				bfadr.append(ch);
			}
			if (i == addr.length()) break;
			ch = addr.charAt(i++);
		}
		// Stores the last part, which no separator follows.
		addrStructure.setField(state, bfadr);
		// Rejects input like "bob#g". A username and a group are never both set.
		if (addrStructure.username != null && addrStructure.group != null) {
			throw new IllegalArgumentException("invalid global id");
		}
		return addrStructure;
	}
	
	/**
	 * Helper for the Parser: stores the buffered part into the field selected by state. 
	 * @param state
	 * @param bfadr
	 */
	private void setField(int state, StringBuffer bfadr) {
		// An empty part, as in "#g" or "a$@s", leaves its field null rather than "". The buffer is
		// already empty, so no reset is needed.
		if (bfadr.length() == 0) 
			return;

		switch (state) {
		case -1:

			this.username = bfadr.toString();
			break;
		case 1:

			this.group = bfadr.toString();
			break;
		case 2:

			this.customer = bfadr.toString();
			break;
		case 3:

			this.server = bfadr.toString();
			break;
		// Only -1, 1, 2 and 3 are used by parseOne.
		default:
			throw new RuntimeException();
		}
		bfadr.setLength(0);
	}
	
	public boolean isUser() 
	{
		return this.username != null;
	}
	
	public boolean isGroup()
	{
		return this.group != null;
	}
	
	/**
	 * Also true for an address holding only a server, or nothing at all.
	 */
	public boolean isCustomer()
	{
		return this.username == null && this.group == null;
	}
	
	/**
	 * Host and port are left out. Server is compared as a string, so "h" and "h:5000" differ,
	 * while an address built with port 4374 equals one built with no port.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.customer == null) ? 0 : this.customer.hashCode());
		result = prime * result + ((this.group == null) ? 0 : this.group.hashCode());
		result = prime * result + ((this.server == null) ? 0 : this.server.hashCode());
		result = prime * result + ((this.username == null) ? 0 : this.username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		PTTAddress other = (PTTAddress) obj;
		if (this.customer == null) {
			if (other.customer != null) return false;
		} else if (!this.customer.equals(other.customer)) return false;
		if (this.group == null) {
			if (other.group != null) return false;
		} else if (!this.group.equals(other.group)) return false;
		if (this.server == null) {
			if (other.server != null) return false;
		} else if (!this.server.equals(other.server)) return false;
		if (this.username == null) {
			if (other.username != null) return false;
		} else if (!this.username.equals(other.username)) return false;
		return true;
	}

	/**
	 * Prints out the whole Address-String
	 */
	public String toString() {
		StringBuffer res = new StringBuffer();
		if (this.username != null) {
			res.append(this.username);
		}
		if (this.group != null) {
			res.append(PTTAddress.SEPARATOR_GROUP);
			res.append(this.group);
		}
		if (this.customer != null) {
			res.append(PTTAddress.SEPARATOR_CUSTOMER);
			res.append(this.customer);
		}
		if (this.server != null) {
			res.append(PTTAddress.SEPARATOR_SERVER);
			res.append(this.server);
		}
		return res.toString();
	}

	/** * Generic Address String Value Checker
     *  _______________________________________________________________________
     *  This method performs 
     *  the Validation of the provided Input Values. 
     *  _______________________________________________________________________
     *  
     *  @param value
     *         Address String to be checked
     *  @param pattern
     *         RE-Pattern to check Values against
     *  @param emptyresult
     *         Fixed return Type if String is empty or null. (this Type depends
     *         on the wrapping method)
     *  @return
     *         Result of validation result
    */ 	
	private static boolean isValid(String value, RE pattern, boolean emptyresult) {
		// Callers choose the result for null or empty input. It is false for a username, and true
		// for an email or MSISDN, which are treated as optional.
		if (value == null || value.length() == 0) {
			return emptyresult;
		}
		return pattern.match(value);
	}

	/*
	 * Current settings
	 * 
	 * characters				sense		return
     * a-z A-Z 0-9 - _ .		- ok		true
	 * > 32 chars				- bad		false
     * others (space, €,...)	- bad		false
     *
     */
	private final static RE usernameConvention = new RE("^[a-zA-Z0-9\\-_.]{1,32}$");

	public static boolean isValidUsername(String value) {
		return isValid(value, usernameConvention, false);
	}

	/*
	 * Current settings
	 * 
	 * characters					sense		return
     * letters, digits, - _ .	- ok		true
     * > 32 chars				- bad		false
     * others (space,!,...)		- bad		false
     *
     */

	private final static String groupnameConvention = "^[\\p{L}\\p{N}\\w-_.]{1,32}$";
	public static boolean isValidGroupname(String name)	// see groupnameConvention
	{
		if ((name != null) && (!name.isEmpty()))
		{
			// The pattern is compiled on each call. A compile or match exception is printed and
			// counts as invalid.
			try
			{
				//compiling regex:
				Pattern inputpattern = Pattern.compile(groupnameConvention);

				//applying regex to return (boolean):
				Matcher inputMatch = inputpattern.matcher(name);
				if (inputMatch.matches() == true)
					return true;
			}
			catch( Exception ex )
			{
				System.err.println(ex.getMessage());
				return false;
			}
		}
		else
		{
			return false;
		}
		return false;
	}

	private final static RE emailConvention = new RE("^[^@]+@[^@]{3,}\\.[^.@0-9]{2,}$");

	public static boolean isValidEmail(String value) {
		return isValid(value, emailConvention, true);
	}

	/**
	 * An optional "+" or "00" prefix with 1 to 4 digits, followed by 1 to 4 groups of up to 10
	 * digits with optional separators. E.g. "+12 345 6789" matches.
	 */
	private final static RE msisdnConvention = new RE("^(\\+[0-9]{1,4}|00[0-9]{1,4})?([' ']?[' '-/]?[' ']?[0-9]{1,10}){1,4}$");

	/**
	 * @param value
	 * @return
	 */
	public static boolean isValidMsisdn(String value) {
		return isValid(value, msisdnConvention, true);
	}

	/**
	 * Empty or null counts as valid. Otherwise only ASCII digits are allowed, with no length
	 * limit.
	 */
	public static boolean isValidImsi(String value) {
		if (value == null || value.length() == 0) {
			return true;
		}
		for (int i = 0; i < value.length(); ++i) {
			char ch = value.charAt(i);
			if (ch < '0') return false;
			if (ch > '9') return false;
		}
		return true;
	}
	
	// username part of the address
	public String username;
	// group part of the address
	public String group;
	// customer part of the address
	public String customer;
	// server part of the address
	public String server;
	// host part of the address
	public String host;
	// port part of the address
	public int port;
}
