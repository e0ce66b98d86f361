/*
 * Adapts byte streams, supplied by a subclass through getOutput and getInput, to line-based
 * console I/O. Each stream is wrapped lazily on first use, and the wrapper is kept for later
 * calls. Every printed line is flushed, and the first write failure turns output off for good.
 */
package com.elvirix.obfuscated;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConsole implements ConsoleIO {
	
	private static final Log log = LogFactory.getLog(AbstractConsole.class);

	/**
	 * Once set, nothing here clears it, so every later println prints nothing.
	 */
	private boolean outputBroken = false;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	
	abstract OutputStream getOutput();
	abstract InputStream getInput();

	@Override
	public void println(String s){

		if(writer == null && getOutput() != null && !outputBroken){
			if( (writer = new BufferedWriter(new OutputStreamWriter(getOutput()))) == null){
				log.error("broken pipe. disabling output");
				writer = null;
				outputBroken = true;
			}
		}
		
		if(writer != null && !outputBroken){
			
			// Locking the writer keeps a line and its line break together when several threads
			// print at once.
			synchronized(writer){
				try {
					writer.write(s);
					writer.newLine();
					writer.flush();
				} catch (IOException e) {
					log.error("broken pipe. disabling output");
					writer = null;
					outputBroken = true;
				}
			}
		}
	}
	
	@Override
	public String readLine() throws EOFException, IOException {
		if(reader == null && getInput() != null){
			reader = new BufferedReader( new InputStreamReader(getInput()));
		}
		
		if(reader != null){
			synchronized(reader){
				return reader.readLine();
			}
		}
		else {
			// no input available: block until interrupted
			synchronized(this){
				// With no input stream the caller waits on this object; an interrupt becomes an
				// EOFException, while a notify falls through and returns null.
				try {
					wait();
				} catch (InterruptedException e) {
					throw new EOFException("interrupted");
				}
			}
		}
		
		return null;
	}
	

}
