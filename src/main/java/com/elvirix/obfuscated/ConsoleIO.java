/*
 * Line-oriented console contract: print one line, or read one line of input.
 */
package com.elvirix.obfuscated;

import java.io.EOFException;
import java.io.IOException;

public interface ConsoleIO {
	void println(String s);
	String readLine() throws EOFException, IOException;
}
