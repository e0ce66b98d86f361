package com.elvirix.obfuscated;

public class PttDefaultException
extends
	DecodeException {
	
    private static final long serialVersionUID = 1;

	protected PttDefaultException() {
		super(null);
	}
    
} // end class PttDefaultException
