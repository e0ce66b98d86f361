package de.zaldevex.telco.voip.api;

/**Simple Container class to hold connect information, simple means dumb! 
 * It does no validation for the connection usage*/
public class PTTConnectData
{
	private int port;
	private String server;
	private boolean secure;

	/**
	 * Only the server is checked. equals and hashCode rely on it being non-null, while the port is
	 * stored unchecked.
	 */
	public PTTConnectData(String server, int port, boolean secure)
	{
		if (server == null)
		{
			throw new IllegalArgumentException("server is null");
		}
		this.server = server;
		this.port = port;
		this.secure = secure;
	}

	/**@return the port*/
	public int getPort()
	{
		return port;
	}

	/**@return the server name or ip address*/
	public String getServer()
	{
		return server;
	}

	public boolean useTls()
	{
		return secure;
	}

	public String toString()
	{
		return (secure ? "ssl:" : "tcp:") + server + ":" + port;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + port;
		result = prime * result + server.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ((secure) ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PTTConnectData other = (PTTConnectData) obj;
		if (port != other.port)
		{
			return false;
		}
		// The server name is compared case-sensitively, so names that differ only in case are
		// different entries.
		if (!server.equals(other.server))
		{
			return false;
		}
		if (secure != other.secure)
		{
			return false;
		}
		return true;
	}
}
