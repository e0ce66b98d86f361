/*
 * Holds one recipient's delivery state for a message: user id, name and alias as fields, with
 * receive and read dates kept as parameters 4 and 5 of the inherited parameter list.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;

import java.util.Date;

public class GenericMessageRecipientInfo extends ParameterList {

	private String userAlias;
	private String username;
	private int userId;

	public GenericMessageRecipientInfo(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserAlias(String alias) {
		this.userAlias = alias;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public Date getReceiveDate() {
		return this.getDateParam(4);
	}

	public Date getReadDate() {
		return this.getDateParam(5);
	}

	public void updateInfo(MessageRecipientDescriptor mrp) {
		// Clearing first means no parameter from the previous state survives unless the descriptor
		// sends it again.
		clearParams();
		this.addParams(mrp.getParams().getParams());
		setUsername(mrp.getUsername());
		setUserAlias(mrp.getAlias());
	}

}
