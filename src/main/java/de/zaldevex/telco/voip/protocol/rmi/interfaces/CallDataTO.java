/*
 * Serializable record of one call, holding its identifiers, sender, receivers, group, codec, type
 * and start time, which are filled through setters and read back through getters. Numeric ids
 * start at -1 and object references start at null, so -1 or null means "not set". The sender and
 * group are held as whole objects, and convenience getters derive their id or name, answering -1
 * or null when the object is absent. The receiver list is created lazily, so it stays null until a
 * receiver is added or a list is set.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallDataTO implements Serializable
{
	private static final long serialVersionUID = 1978106215738493276L;
	
	/**
	 * Each id field starts at -1 to mean unset; startTime starts at 0 instead.
	 */
	private int customerId = -1;
	private long callId = -1;
	private UserTO sender = null;
	private List<UserTO> receivers = null;
	private int type = -1;
	private GroupTO group = null;
	private PTTCodec codec = null;
	private long startTime = 0;
	private int clientCallId = -1;
	
	public long getCallId()
	{
		return callId;
	}
	public void setCallId(long callId)
	{
		this.callId = callId;
	}
	public PTTCodec getCodec()
	{
		return codec;
	}
	public void setCodec(PTTCodec codec)
	{
		this.codec = codec;
	}
	public int getGroupId()
	{
		// Derived from the group object; with no group set this answers -1 rather than throwing,
		// and getGroupName answers null the same way.
		return group == null ? -1 : group.getGroupId();
	}
	public String getGroupName()
	{
		return group == null ? null : group.getName();
	}
	public GroupTO getGroup()
	{
		return group;
	}
	public void setGroup(GroupTO group)
	{
		this.group = group;
	} 
	public int getSenderId()
	{
		// Same pattern as the group getters: -1 or null when no sender is set.
		return sender == null ? -1 : sender.getUserId();
	}
	public String getSenderAlias()
	{
		return sender == null ? null : sender.getAlias();
	}
	public UserTO getSender()
	{
		return sender;
	}
	public void setSender(UserTO sender)
	{
		this.sender = sender;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	/**
	 * Returns the stored list itself, which is null until addReceiver, addReceivers or
	 * setReceivers has run.
	 */
	public List<UserTO> getReceivers()
	{
		return receivers;
	}
	public void addReceiver(final UserTO receiver)
	{
		// Lazy creation lets adding work on a fresh object; once the list exists, later adds
		// append to that same list.
		if (receivers == null) {
			receivers = new ArrayList<>();
		}
		receivers.add(receiver);
	}

	public void addReceivers(final List<UserTO> receiver)
	{
		if (receivers == null) {
			receivers = new ArrayList<>();
		}
		// A null argument makes addAll throw NullPointerException, and the empty list has already
		// been created by then.
		receivers.addAll(receiver);
	}

	public void setReceivers(List<UserTO> receivers)
	{
		// Stores the caller's list reference, so later addReceiver calls append to that same list
		// and the caller sees them.
		this.receivers = receivers;
	}
	public int getCustomerId()
	{
		return customerId;
	}
	public void setCustomerId(int customerId)
	{
		this.customerId = customerId;
	}
	public int getClientCallId()
	{
		return clientCallId;
	}
	public void setClientCallId(int clientCallId)
	{
		this.clientCallId = clientCallId;
	}
	
}
