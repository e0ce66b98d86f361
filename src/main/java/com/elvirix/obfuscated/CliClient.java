/*
 * A client subclass whose only change is to report PTTClientType.BRAND_NONE as its client type,
 * while keeping a reference to the owning PTTCli.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTClientType;

public class CliClient extends J2SEClient {

	final PTTCli cli;
	
	public CliClient(PTTCli cli){
		super();
		
		this.cli = cli;
	}
	
	@Override
	public PTTClientType getClientType() {
		return PTTClientType.BRAND_NONE;
	}
	
}
