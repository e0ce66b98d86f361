package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoryFragment
	extends Fragment
{
	private ByteArrayOutputStream buffer;
	
	public MemoryFragment(MemoryFragmentTable parent, int id) {
		super(parent, id);
		buffer = new ByteArrayOutputStream();
	}
	
	@Override
	public void appendData(byte[] data)
	throws
		IOException
	{
		buffer.write(data);
        size += data.length;
	}

	@Override
	public SliceableInputStream toPayload() {
		return new ByteArraySource(buffer.toByteArray());
	}
	
	@Override
	public void release() {}
} // end class MemoryFragment
