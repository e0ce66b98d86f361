/*
 * Points the inherited FileObjectStore directories at two private app directories, "<prefix>.obj"
 * for objects and "<prefix>.data" for data, which the context creates when missing.
 */
package com.elvirix.awesome.android.storage;

import android.content.Context;

import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;

public class AndroidFileObjectStore extends FileObjectStore {

	/**
	 * Constructs a new ObjectStore with the specified directory
	 */
	public AndroidFileObjectStore(String prefix, Context context) {
		super(prefix, "");
		
		// A null context is rejected only after the superclass constructor has already run with
		// the prefix and an empty second argument.
		if (context == null)
			throw new IllegalArgumentException();
		
		dir = context.getDir(prefix + ".obj", Context.MODE_PRIVATE);
		dataDir = context.getDir(prefix + ".data", Context.MODE_PRIVATE);
	}
}
