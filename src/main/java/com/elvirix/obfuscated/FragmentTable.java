package com.elvirix.obfuscated;

import java.util.Hashtable;

public abstract class FragmentTable {
	private Hashtable fragmentMap = new Hashtable();
	
	/**
	 * Returns the fragment with a specified id.
	 * 
	 * @return null if no fragment exists with the specified id.
	 */
	public Fragment getFragment(int id) {
		return (Fragment)fragmentMap.get(new Integer(id));
	}

	/**
	 * Creates a fragment having a specified id and registers it.
	 * 
	 * @return the new fragment
	 */
	public  Fragment startFragment(int id) {
		Fragment f = newFragment(id);
		fragmentMap.put(new Integer(id), f);
		return f;
	}
	
	/**
	 * Removes an entry from this fragment table.
	 */
	public void removeFragment(int id) {
		fragmentMap.remove(new Integer(id));
	}
	
	protected abstract Fragment newFragment(
		int id
	);
	
	public abstract void close();
}
