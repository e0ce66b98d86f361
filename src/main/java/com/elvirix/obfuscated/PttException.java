package com.elvirix.obfuscated;

public class PttException
extends
	DecodeException {

    private static final long serialVersionUID = 1;	

	public PttException(String message) {
		super(message);
	}
   
} //end class PttException
