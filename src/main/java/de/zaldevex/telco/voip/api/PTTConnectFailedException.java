package de.zaldevex.telco.voip.api;

/** Exceptions thrown for problems during open connection and login */
public class PTTConnectFailedException extends Exception
{
	private static final long serialVersionUID = 1L;
	private int reason = 1;
	/**
	 * -1 means no other client. hasOtherClientId also treats 0 and other non-positive ids as
	 * absent.
	 */
	private int otherClientId = -1;

	public PTTConnectFailedException(int reason, String message)
	{
		super(message);
		this.reason = reason;
	}

	/**
	 * Use this constructor when the failure names another client, for example one to be kicked on
	 * the next login.
	 */
	public PTTConnectFailedException(int reason, String message, int otherClientId)
	{
		super(message);
		this.reason = reason;
		this.otherClientId = otherClientId;
	}

	/**@return the reason*/
	public int getReason()
	{
		return reason;
	}

	/**Get the id of the other client (given if there is such information, and invalid if otherClientId is <=0
	 * @return the otherClientId*/
	public int getOtherClientId()
	{
		return otherClientId;
	}
	
	/**@return true if there is another client id contained and this id is valid*/
	public boolean hasOtherClientId()
	{
		return otherClientId > 0;
	}
}
