package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bindet eine bestehende CLI an die Console.
 */
public class ConsoleCli extends AbstractConsole {

	/**
	 * Konstruktor
	 *
	 * @param cli
	 */
	public ConsoleCli(PTTCli cli) {
		super();
		this.cli = cli;
	}

	/**
	 * Both streams are the JVM-wide standard streams, shared with all other console output.
	 */
	@Override
	OutputStream getOutput() {
		return System.out;
	}

	@Override
	InputStream getInput() {
		return System.in;
	}

	final PTTCli cli;

}
