/*
 * Checked exception for a deactivated user, with an optional message and a fixed error code.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class UserDeactivatedException extends Exception
{
	private static final long serialVersionUID = 1130591354858801494L;

	public UserDeactivatedException()
	{
		// empty
	}
	
	public UserDeactivatedException (final String message)
	{
		super (message);		
	}
	
	@Override
	public String toString()
	{
		// Joining with an empty string gives the same text as Throwable's toString: the class
		// name, plus the message if one is set.
		return ""+super.toString();
	}
	
	/**
	 * Convert this exception to error code
	 */
	public int toErrorCode()
	{
		// The same code is returned whatever message was given.
		return 20;
	}

}
