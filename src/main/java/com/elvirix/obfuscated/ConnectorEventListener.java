package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

/**
 * Prints connection and status events of the PTT connector to the console.
 */
public class ConnectorEventListener extends PTTConnectorListener {

	final PTTCli cli;
	
	public ConnectorEventListener(PTTCli cli){
		super();
		
		this.cli = cli;
		
	}
	
    /**
     * this method is called, when the client status changes.
     * @param newState the new status (see StatusDescriptor)
     */
	@Override
	public void onPTTStatusChanged(int newState) {
		StatusDescriptor status = cli.client.getStatusDescriptor(newState);
		// Unknown status codes are logged instead of printed.
		if(status != null)
			cli.io.println("New status: " + status.name);
		else
			PTTCli.log.error("changed to unknown status");
		
	}
	
    /**
     * this method is called, when the client has connected to the PTT server
     * @param sowerSocket the socket to the PTT server
     */
	@Override
	public void onPTTConnected(PTTClientSocket sowerSocket, ClientDescriptor client) {
		cli.io.println("Connected to PTT server");
	}

	@Override
	public void onPTTDisconnected(boolean wasConnected, int reason, String msg, int otherClientId) {
		// Only the end of a connection that was up is printed; failed attempts stay silent here.
		if(wasConnected)
			cli.io.println("Disconnected "+reason+ ": "+msg);
	}

}
