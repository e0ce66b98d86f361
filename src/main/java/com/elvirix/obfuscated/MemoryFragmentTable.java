package com.elvirix.obfuscated;

public class MemoryFragmentTable
	extends FragmentTable
{	
	@Override
	protected Fragment newFragment(int id) {
		return new MemoryFragment(this, id);
	}
	
	@Override
	public void close() {}
} // end class MemoryFragmentTable
