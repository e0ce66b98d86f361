/*
 * Prints incoming messages from other users, labelled as workflow, private or group text, followed
 * by the sender alias and the body. All other message events are ignored.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MessagePrinter implements GenericMessageListener {
	
	final PTTCli cli;
	
	public MessagePrinter(PTTCli cli){
		this.cli = cli;
	}
	
	@Override
	public void onMessageArrived( GenericMessage msg ){
		PTTCli.log.debug("text message arrived");
				
		StringBuffer sb = new StringBuffer();
		
		// dont show own messages
		if( msg.getSenderId() == cli.client.getUserId()) return;
		
		// The type is checked before the subtype, so a workflow message gets the workflow label
		// whatever its subtype.
		if( msg.getType().getType() == PTTMessageConstants.WORKFLOW_MESSAGE_TYPE ){
			sb.append("New workflow");
		}
		else{
			if( msg.getType().getSubType() == PTTMessageConstants.DIRECT_CHAT_SUBTYPE ){
				sb.append("New private text");
			}
			else {
				sb.append("New group text");
			}
		}
		
		try {
			// The text is turned into UTF-8 bytes and decoded again with PTTCli.consoleEncoding;
			// if that charset is unsupported, the alias part is left out and the line is still
			// printed.
			sb.append(" message from \"" + new String(msg.getSenderAlias().getBytes("UTF-8"), PTTCli.consoleEncoding)+"\": ");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			// A null body or null text prints only the label and the sender.
			if( msg.getTextBody() != null && msg.getTextBody().getText() != null ){
				sb.append( new String(msg.getTextBody().getText().getBytes("UTF-8"), PTTCli.consoleEncoding));
			}
		} catch (IOException e) {					
			e.printStackTrace();
		}
		
		cli.io.println(sb.toString());
		
		PTTCli.log.debug(sb.toString());

	}
	
	@Override
	public void onControllerLoadOrReset() {}

	@Override
	public void onMessageCreatedOrChanged(GenericMessage message, boolean remote) {}

	@Override
	public void onMessageDeleted(GenericMessage parent, boolean complete) {}


}
