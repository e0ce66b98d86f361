/*
 * Client variant that keeps settings in a Properties object in memory and hands out a new
 * InMemoryStore for every store name; resetting removes the keys that start with "user.".
 */
package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.storage.InMemoryStore;
import de.zaldevex.telco.voip.api.storage.ObjectStore;

import java.util.ArrayList;
import java.util.Properties;

public class InMemoryClient extends J2SEClient
{
	public Properties memoryProps = null;

	/**
	 * Lazy creation is needed because the superclass constructor already calls getProperty, before
	 * this class's field initializer runs; that initializer then sets memoryProps back to null.
	 */
	private void ensureProperties()
	{
		if (memoryProps == null)
			memoryProps = new Properties();
	}

	@Override
	public String getProperty(String key)
	{
		ensureProperties();

		return memoryProps.getProperty(key);
	}

	@Override
	public ObjectStore newStore(String storeName)
	{
		return new InMemoryStore();
	}

	@Override
	public void setProperty(String key, String value)
	{
		ensureProperties();

		memoryProps.setProperty(key, value);
	}

	@Override
	public void resetUserData()
	{
		ensureProperties();

		// Iterates over a copy of the keys so that entries can be removed during the loop.
		for (Object name : new ArrayList<Object>(memoryProps.keySet()))
		{
			if (name.toString().startsWith("user."))
				memoryProps.remove(name);
		}
	}
}
