package com.elvirix.obfuscated;

public interface Segment {
	public Position getStart();
	
	public Position getEnd();
}
