/*
 * Prints an error when switching to the NULL group fails; success prints nothing, and request
 * failures are logged without their error code.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class JoinNullGroupCallback implements SwitchGroupCallback {
	final PTTCli cli;
	
	public JoinNullGroupCallback(PTTCli cli){
		this.cli = cli;
	}
	
	@Override
	public void onGroupSwitchResponse(boolean result) {
		// error case 
		if(!result) 
		{
			cli.io.println("Error: cant join the NULL group");
		}
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed: "+errorMsg);
		
	}

}
