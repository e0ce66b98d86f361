/*
 * Holds connect data, login data and a verification status under one monitor. Each setter calls
 * notifyAll so that threads blocked in waitForData re-check. Those threads get a snapshot once
 * both data objects exist and the status is anything but ACCOUNT_FAILED.
 */
package de.zaldevex.telco.voip.api;

/**Simple Container class to hold account information
 */
class PTTAccountInfo
{
	public static final int ACCOUNT_FAILED = 2;
	public static final int ACCOUNT_OK = 1;
	public static final int ACCOUNT_UNVERIFIED = 0;
	private PTTConnectData connectData = null;
	private PTTLoginData loginData = null;
	private int status = ACCOUNT_UNVERIFIED;

	PTTConnectData getConnectData()
	{
		return connectData;
	}

	PTTLoginData getLoginData()
	{
		return loginData;
	}

	public synchronized void setAccount(PTTConnectData data, PTTLoginData loginData)
	{
		// A null connect object keeps the previous server, but loginData is replaced even with
		// null, which makes waitForData block again.
		if (data != null)
		{
			this.connectData = data;
		}
		this.loginData = loginData;
		this.status = ACCOUNT_UNVERIFIED;
		notifyAll();
	}

	public synchronized void reverify()
	{
		this.status = ACCOUNT_UNVERIFIED;
		notifyAll();
	}

	public synchronized void setStatus(PTTConnectData loginThreadData, PTTLoginData thisLoginData, int successStatus)
	{
		// Reference comparison: a result from a login attempt is applied only if neither data
		// object was replaced meanwhile, so stale results are dropped.
		if (this.connectData == loginThreadData && this.loginData == thisLoginData)
		{
			this.status = successStatus;
			notifyAll();
		}
	}

	public synchronized Object[] waitForData() throws InterruptedException
	{
		while (connectData == null || loginData == null || status == ACCOUNT_FAILED)
		{
			wait();
		}
		return new Object[] { connectData, loginData, new Integer(status) };
	}
}
