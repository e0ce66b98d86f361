package de.zaldevex.telco.voip.j2seapi.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class FileObjectPart$1 extends FileOutputStream {
	
	final FileObjectPart part;
	
	FileObjectPart$1(final FileObjectPart part, File arg0)
		throws FileNotFoundException {
		super(arg0);
		
		this.part = part;
	}
	
	@Override
	public void close() throws IOException
	{
		try {
			super.close();    
		}
		finally
		{
			part.loadLength();
		}
	}
}
