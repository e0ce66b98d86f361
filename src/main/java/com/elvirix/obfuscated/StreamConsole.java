/*
 * Binds AbstractConsole to streams fixed at construction, so its lazy reader and writer wrap
 * exactly these streams; a null output drops printed lines, and a null input makes readLine wait.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamConsole extends AbstractConsole {
	
	final PTTCli cli;
	final OutputStream output;
	final InputStream input;
	
	public StreamConsole(PTTCli cli, OutputStream output, InputStream input){
		super();
		this.cli = cli;
		this.output = output;
		this.input = input;
	}
	
	@Override
	OutputStream getOutput(){
		return output;
	}
	
	@Override
	InputStream getInput(){
		return input;
	}
}
