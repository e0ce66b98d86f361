/*
 * Holds one role's permissions as boolean flags, together with its right code, owning customer,
 * name and description, and can fold several roles into one combined role. combine ORs every
 * permission of another role into this object, moves right codes into the rightCodes list and
 * returns this. Calls can therefore be chained on a first role to add any number of further roles.
 * Getters and setters otherwise read and write the fields directly, and toString prints every
 * field on one line.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A fresh instance grants nothing: every permission starts false, rightCode and combinedRightCode
 * start at 0, and name and description start as null.
 */
public class RoleTO
{
	/**
	 * Used only by combine, to record at debug level an exception that the method catches.
	 */
	private static final Log log = LogFactory.getLog(RoleTO.class);
    /**
     * Comma-separated snake_case names that mirror the fields below in declaration order, from
     * right_code to is_system_supporter; there are no entries for combinedRightCode or rightCodes.
     */
    public static String ROLE_FIELDS = "right_code, customer_id, name, description, group_call, direct_call, session_call, dispatcher_call, " +
        "group_chat, direct_chat, session_chat, dispatcher_chat, session_setup_multiuser, " +
    	"session_setup_autoaccept, session_setup_dispatcher, position_visible, " +
    	"receive_group_positions, receive_stored_positions, sos_alert, sos_remote_call, " +
    	"sos_remote_call_invocation, map_restriction, is_dispatcher, is_admin, is_system_admin, is_system_supporter";
    
    /**
     * ID
     */
    private int rightCode = 0,
                combinedRightCode = 0,
                customerId;

    /**
     * Rechte-Codes kombinierter Rollen
     */
    private List<Integer> rightCodes = new ArrayList<>();

    /**
     * Rechte-Name
     */
    private String name = null;

    /**
     * Rechte-Beschreibung
     */
    private String description = null;

    /**
     * Gruppenruf
     */
    private boolean groupCall = false;

    /**
     * Direktruf
     */
    private boolean directCall = false;

    /**
     * Sessionruf
     */
    private boolean sessionCall = false;

    /**
     * Dispatcherruf
     */
    private boolean dispatcherCall = false;

    /**
     * Gruppenchat
     */
    private boolean groupChat = false;

    /**
     * Direktchat
     */
    private boolean directChat = false;

    /**
     * Sessionchat
     */
    private boolean sessionChat = false;

    /**
     * Dispatcherchat
     */
    private boolean dispatcherChat = false;

    /**
     * Session-Setup MultiUser
     */
    private boolean sessionSetupMultiuser = false;

    /**
     * Session-Setup Autoaccept
     */
    private boolean sessionSetupAutoaccept = false;

    /**
     * Session-Setup Dispatcher
     */
    private boolean sessionSetupDispatcher = false;

    /**
     * Positionsermittlung Sichtbar
     */
    private boolean positionVisible = false;

    /**
     * Empfangen von Gruppenpositionen
     */
    private boolean receiveGroupPositions = false;

    /**
     * Empfangen der gespeicherten Positionen
     */
    private boolean receiveStoredPositions = false;

    /**
     * Alarm bei SOS
     */
    private boolean sosAlert = false;

    /**
     * Verbindung bei SOS-Ruf
     */
    private boolean sosRemoteCall = false;

    /**
     * Fernübernahme bei SOS-Ruf
     */
    private boolean sosRemoteCallInvocation = false;

    /**
     * Karteneinschränkung
     */
    private boolean mapRestriction = false;

    /**
     * Dispatcher
     */
    private boolean dispatcher = false;

    /**
     * Administrator
     */
    private boolean admin = false;

    /**
     * Systemadministrator
     */
    private boolean systemAdmin = false;

    /**
     * Systeminstandhalter
     */
    private boolean systemSupporter = false;

	/**
	 * Merges the given role into this one: right codes are collected,
	 * the names are joined and every permission is OR-ed.
	 */
	public RoleTO combine (RoleTO role)
	{
		// The whole merge runs in one try block. If a step throws, for example because role is
		// null and the customer comparison fails, the exception is logged and the partly changed
		// object is still returned.
		try
		{
	        // Only the first combine finds rightCode above 0. It moves this role's own code into
	        // rightCodes and zeroes rightCode, so later calls skip this block unless rightCode is
	        // set again. Example: role 3 combined with 4 and then 9 gives rightCodes [3, 4, 9] and
	        // rightCode 0.
	        if (rightCode>0)
	        {
	            rightCodes.add(Integer.valueOf(this.rightCode));
	        	rightCode = 0;
	        }
	        // Roles of different customers give customerId 0, and 0 then stays, since any later
	        // value either differs or is also 0. Example: 5 with 5 keeps 5; combining that result
	        // with 7 gives 0.
	        if (customerId!=role.getCustomerId()) customerId = 0;
	        // Only the other role's own rightCode is added, not its rightCodes list. A role that
	        // was itself combined earlier therefore contributes 0 here.
	        rightCodes.add(Integer.valueOf(role.getRightCode()));
			// Names accumulate with a comma separator, so A combined with B gives "A, B", and the
			// original description is replaced.
			name = name + ", " + role.getName();
			description = "Combined Role";
			
			// Each flag becomes the OR of both roles, so the result grants anything either role
			// grants; mapRestriction is merged the same way, so a restriction on either role
			// carries over.
			groupCall = groupCall || role.mayGroupCall();
			directCall = directCall || role.mayDirectCall();
			sessionCall = sessionCall || role.maySessionCall();
			dispatcherCall = dispatcherCall || role.mayDispatcherCall();
			groupChat = groupChat || role.mayGroupChat();
			directChat = directChat || role.mayDirectChat();
			sessionChat = sessionChat || role.maySessionChat();
			dispatcherChat = dispatcherChat || role.mayDispatcherChat();
			sessionSetupMultiuser = sessionSetupMultiuser || role.maySessionSetupMultiuser();
			sessionSetupAutoaccept = sessionSetupAutoaccept || role.maySessionSetupAutoaccept();
			sessionSetupDispatcher = sessionSetupDispatcher || role.maySessionSetupDispatcher();
			positionVisible = positionVisible || role.isPositionVisible();
			receiveGroupPositions = receiveGroupPositions || role.mayReceiveGroupPositions();
			receiveStoredPositions = receiveStoredPositions || role.mayReceiveStoredPositions();
			sosAlert = sosAlert || role.maySosAlert();
			sosRemoteCall = sosRemoteCall || role.hasSosRemoteCall();
			sosRemoteCallInvocation = sosRemoteCallInvocation || role.mayInvokeSosRemoteCall();
			mapRestriction = mapRestriction || role.hasMapRestriction();
			dispatcher = dispatcher || role.isDispatcher();
			admin = admin || role.isAdmin();
			systemAdmin = systemAdmin || role.isSystemAdmin();
			systemSupporter = systemSupporter || role.isSystemSupporter();
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so the method still returns normally.
			log.debug (e);
		}
		
		// Returning this allows chaining, as in base.combine(r1).combine(r2).
		return this;
	}
	
    /**
     * Reads 0 once this role has been combined with another, because combine moves the code into
     * rightCodes.
     */
    public int getRightCode()
    {
        return rightCode;
    }

    public void setRightCode(int id)
    {
        this.rightCode = id;
    }
    
    /**
     * Returns the list object itself, so changes made by the caller and by later combine calls
     * show up on both sides.
     */
    public List<Integer> getRightCodes()
    {
        return rightCodes;
    }

    /**
     * Stores the given list as is; later combine calls add to it, which also changes the caller's
     * list.
     */
    public void setRightCodes(List<Integer> rights)
    {
        this.rightCodes = rights;
    }

    /**
     * combine never changes this value; only setCombinedRightCode does.
     */
    public int getCombinedRightCode()
    {
        return combinedRightCode;
    }

    public void setCombinedRightCode(int code)
    {
        this.combinedRightCode = code;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean mayGroupCall()
    {
        return groupCall;
    }

    public void setGroupCall(boolean groupCall)
    {
        this.groupCall = groupCall;
    }
    
    public boolean mayDirectCall() 
    {
        return directCall;
    }

    public void setDirectCall(boolean directCall) 
    {
        this.directCall = directCall;
    }

    public boolean maySessionCall()
    {
        return sessionCall;
    }

    public void setSessionCall(boolean sessionCall)
    {
        this.sessionCall = sessionCall;
    }

    public boolean mayDispatcherCall()
    {
        return dispatcherCall;
    }

    public void setDispatcherCall(boolean dispatcherCall)
    {
        this.dispatcherCall = dispatcherCall;
    }

    public boolean mayGroupChat()
    {
        return groupChat;
    }

    public void setGroupChat(boolean groupChat)
    {
        this.groupChat = groupChat;
    }

    public boolean mayDirectChat() 
    {
		return directChat;
	}

	public void setDirectChat(boolean directChat) 
	{
		this.directChat = directChat;
	}

	public boolean maySessionChat()
    {
        return sessionChat;
    }

    public void setSessionChat(boolean sessionChat)
    {
        this.sessionChat = sessionChat;
    }
    
    public boolean mayDispatcherChat()
    {
        return dispatcherChat;
    }

    public void setDispatcherChat(boolean dispatcherChat)
    {
        this.dispatcherChat = dispatcherChat;
    }
    
    public boolean maySessionSetupMultiuser()
    {
        return sessionSetupMultiuser;
    }

    public void setSessionSetupMultiuser(boolean sessionSetupMultiuser)
    {
        this.sessionSetupMultiuser = sessionSetupMultiuser;
    }
    
    public boolean maySessionSetupAutoaccept()
    {
        return sessionSetupAutoaccept;
    }

    public void setSessionSetupAutoaccept(boolean sessionSetupAutoaccept)
    {
        this.sessionSetupAutoaccept = sessionSetupAutoaccept;
    }
    
    public boolean maySessionSetupDispatcher()
    {
        return sessionSetupDispatcher;
    }

    public void setSessionSetupDispatcher(boolean sessionSetupDispatcher)
    {
        this.sessionSetupDispatcher = sessionSetupDispatcher;
    }

    public boolean isPositionVisible()
    {
        return positionVisible;
    }

    public void setPositionVisible(boolean positionVisible)
    {
        this.positionVisible = positionVisible;
    }

    public boolean mayReceiveGroupPositions()
    {
        return receiveGroupPositions;
    }

    public void setReceiveGroupPositions(boolean receiveGroupPositions)
    {
        this.receiveGroupPositions = receiveGroupPositions;
    }

    public boolean mayReceiveStoredPositions()
    {
        return receiveStoredPositions;
    }

    public void setReceiveStoredPositions(boolean receiveStoredPositions)
    {
        this.receiveStoredPositions = receiveStoredPositions;
    }

    public boolean maySosAlert()
    {
        return sosAlert;
    }

    public void setSosAlert(boolean sosAlert)
    {
        this.sosAlert = sosAlert;
    }
    
    public boolean hasSosRemoteCall()
    {
        return sosRemoteCall;
    }

    public void setSosRemoteCall(boolean sosRemoteCall)
    {
        this.sosRemoteCall = sosRemoteCall;
    }

    public boolean mayInvokeSosRemoteCall()
    {
        return sosRemoteCallInvocation;
    }

    public void setSosRemoteCallInvocation(boolean sosRemoteCallInvocation)
    {
        this.sosRemoteCallInvocation = sosRemoteCallInvocation;
    }

    public boolean hasMapRestriction()
    {
        return mapRestriction;
    }

    public void setMapRestriction(boolean mapRestriction)
    {
        this.mapRestriction = mapRestriction;
    }

    public boolean isDispatcher()
    {
        return dispatcher;
    }

    public void setDispatcher(boolean dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    public boolean isSystemAdmin()
    {
        return systemAdmin;
    }

    public void setSystemAdmin(boolean systemAdmin)
    {
        this.systemAdmin = systemAdmin;
    }

    public boolean isSystemSupporter()
    {
        return systemSupporter;
    }

    public void setSystemSupporter(boolean systemSupporter)
    {
        this.systemSupporter = systemSupporter;
    }

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	/**
	 * Private, so it is read only inside this class, where combine calls it on the other role to
	 * compare customers.
	 */
	private int getCustomerId() {
		return customerId;
	}

    @Override
    public String toString()
    {
        // rightCodes is printed through the list's own toString, for example code list: [3, 4].
        return "code: " + rightCode + " customer: " + customerId +
        " code list: " + rightCodes.toString() +
        " combinedRightCode: " + combinedRightCode +
        " name: " + name +
        " description: " + description +
        " groupCall: " + groupCall +
        " directCall: " + directCall +
        " sessionCall: " + sessionCall +
        " dispatcherCall: " + dispatcherCall +
        " groupChat: " + groupChat +
        " directChat: " + directChat +
        " sessionChat: " + sessionChat +
        " dispatcherChat: " + dispatcherChat +
        " sessionSetupMultiuser: " + sessionSetupMultiuser +
        " sessionSetupAutoaccept: " + sessionSetupAutoaccept +
        " sessionSetupDispatcher: " + sessionSetupDispatcher +
        " positionVisible: " + positionVisible +
        " receiveGroupPositions: " + receiveGroupPositions +
        " receiveStoredPositions: " + receiveStoredPositions +
        " sosAlert: " + sosAlert +
        " sosRemoteCall: " + sosRemoteCall +
        " sosRemoteCallInvocation: " + sosRemoteCallInvocation +
        " mapRestriction: " + mapRestriction +
        " dispatcher: " + dispatcher +
        " admin: " + admin +
        " systemAdmin: " + systemAdmin +
        " systemSupporter: " + systemSupporter;
    }
}
