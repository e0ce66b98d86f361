/*
 * Prints join and leave notices for other clients on the console, using the alias of the first
 * entry.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class ClientListPrinter implements ClientListListener {
	final PTTCli cli;
	
	public ClientListPrinter(PTTCli cli){
		this.cli = cli;
	}
	
	@Override
	public void onClientAdded(Vector clients) {
		// Only single-client updates are announced; a vector with several clients, or an empty
		// one, prints nothing, and client changes are ignored.
		if(clients.size() == 1) cli.io.println("Client joined: "+((ClientData)clients.get(0)).getAlias());
		
	}

	@Override
	public void onClientChanged(Vector clients) {
	}

	@Override
	public void onClientRemoved(Vector clients) {
		if(clients.size() == 1) cli.io.println("Client left: "+((ClientData)clients.get(0)).getAlias());
		
	}

}
