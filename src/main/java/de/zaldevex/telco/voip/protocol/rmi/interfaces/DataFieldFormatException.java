/*
 * Checked exception naming which input field had a bad format, using one of five int codes, and
 * mapping that code to a display label; it carries no message.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class DataFieldFormatException extends Exception
{
	private static final long serialVersionUID = 2736460983062652038L;

	public static final int USER_USERNAME = 1;
	public static final int USER_IMSI = 2;
	public static final int USER_MSISDN = 3;
	public static final int USER_EMAIL = 4;
	public static final int GROUP_GROUPNAME = 5;

	private int fieldType;

	public DataFieldFormatException(int fieldType)
    {
	    super();
	    this.fieldType = fieldType;
    }
	
	public int getFieldType()
	{
	    return fieldType;
	}
	
	public String getFieldName()
	{
	    // For example, USER_IMSI (2) gives "IMSI"; any code outside 1 to 5 gives "???".
	    switch( fieldType)
	    {
	    	case USER_USERNAME : return "Username";
	    	case USER_IMSI : return "IMSI";
	    	case USER_MSISDN : return "MSISDN";
	    	case USER_EMAIL : return "E-mail";
	    	case GROUP_GROUPNAME : return "Groupname";
			default: return "???";
	    }
	}
	
	
}
