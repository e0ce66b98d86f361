/*
 * Provides the common base for protocol packets. Each subclass supplies a command code, a send
 * priority and a payload stream, while this class keeps the flags word, id and request id and
 * renders them for logging. The static newPacket factory turns a received command code into an
 * empty packet object, which can then be filled through init and setPayload. setId and
 * setRequestId store their values and also raise matching bits in the flags word, which
 * hasPacketId and isResponsePacket read back. toString goes through writeXml, which uses the
 * serializer chosen once in the static initializer.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.StringBufferWriter;
import com.elvirix.obfuscated.TextUtils;
import com.elvirix.obfuscated.XmlSerializer;
import com.elvirix.obfuscated.XmlWritable;
import com.elvirix.obfuscated.XmlWriter;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyProfileNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateBuddyRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyProfileRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the base class for all PTT packets
 */
public abstract class PTTPacket implements XmlWritable, NoObfuscate
{
    /**
     * Shared by every packet's writeXml and assigned once in the static initializer at the end of
     * the class, which leaves it non-null once class initialization completes.
     */
    private static XmlSerializer xmlAttributesWriter = null;
    
    /**
     * Bits of the flags word; as distinct powers of two they combine with OR, so a packet with
     * both an explicit id and a request id has flags 0x03.
     */
    final static int FLAG_MESSAGE_ID_SET = 0x01;
    final static int FLAG_REQUEST_ID_SET = 0x02;
    
    /**
     * Candidate values for getPriority, ordered so that a smaller number ranks higher.
     */
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;

    /**
     * Used only by toString, to report an IOException while building the text.
     */
    private static final Log log = LogFactory.getLog(PTTPacket.class);

    /**
     * Instance field holding -1 and used only as the starting id, so a fresh packet reports
     * getId() == -1 until init or setId replaces it.
     */
    private int GENERATE_NEW_ID = -1;
    
    /**
     * Starts at 0, so a fresh packet has neither bit and both hasPacketId and isResponsePacket
     * return false.
     */
    private int flags = 0;
    private int id = GENERATE_NEW_ID;
    /**
     * Stays 0 until init or setRequestId supplies a value.
     */
    private int requestId = 0;

    /**
     * returns the command code of this packet
     */
    public abstract int getCode();
    
    /**
     * returns the relative priority for sending this packet (0 is highest priority)
     */
    public abstract int getPriority();

    /**
     * retrieves the payload stream
     * 
     * @throws IOException
     */
    public abstract InputStream getPayload() throws IOException;

    /**
     * sets the payload stream
     * 
     * @throws IOException
     */
    public abstract void setPayload(SliceableInputStream input) throws IOException;


    /**
     * creates a new packet from the command code, or null for an unknown code
     */
    public static PTTPacket newPacket(int cmd) {
        // Gaps such as 12, 19, 30 or 1002 fall to default and return null, so callers must
        // check for null. Each call returns a new instance.
        switch(cmd)
        {
            // Each case label must be a compile-time constant and all labels must differ, so two
            // PTTProtocol codes sharing a value would stop this switch from compiling; every case
            // returns, so none falls through.
            case PTTProtocol.PTT_SERVER_GREETING:
                return(new PTTServerGreeting());
            case PTTProtocol.PTT_LOGIN_REQUEST:
                return(new PTTLoginRequest());
            case PTTProtocol.PTT_LOGIN_RESPONSE:
                return(new PTTLoginResponse());
            case PTTProtocol.PTT_KEEPALIVE_REQUEST:
                return(new PTTKeepAliveRequest());
            case PTTProtocol.PTT_KEEPALIVE_RESPONSE:
                return(new PTTKeepAliveResponse());
            case PTTProtocol.PTT_CONFIGURE_PARAMETER:
                return(new PTTConfigureParameter());
            case PTTProtocol.PTT_BYE:
                return(new PTTBye());
            case PTTProtocol.PTT_TIMESYNC_REQUEST:
                return(new PTTTimesyncRequest());
            case PTTProtocol.PTT_TIMESYNC_RESPONSE:
                return(new PTTTimesyncResponse());
            case PTTProtocol.PTT_TIMESYNC_ACK:
                return(new PTTTimesyncAck());
            case PTTProtocol.PTT_UPDATE_TIMESTAMP:
                return(new PTTUpdateTimestamp());
            case PTTProtocol.PTT_STARTCALL_REQUEST:
                return(new PTTStartCallRequest());
            case PTTProtocol.PTT_STARTCALL_RESPONSE:
                return(new PTTStartCallResponse());
            case PTTProtocol.PTT_VOICEDATA:
                return(new PTTVoiceData());
            case PTTProtocol.PTT_CALL_FINISHED:
                // Several codes map to classes with other names: PTT_CALL_FINISHED yields
                // PTTStopCall, PTT_USER_LEFT yields PTTClientLeft and PTT_SUBMIT_MESSAGE_RESPONSE
                // yields PTTUpdateMessageResponse.
                return(new PTTStopCall());
            case PTTProtocol.PTT_AUTO_CONFIG_REQUEST:
                return(new PTTAutoConfigRequest());
            case PTTProtocol.PTT_AUTO_CONFIG_RESPONSE:
                return(new PTTAutoConfigResponse());
            case PTTProtocol.PTT_CALL_INTERRUPTED:
                return(new PTTCallInterrupted());
            case PTTProtocol.PTT_CLIENT_LIST_REQUEST:
                return(new PTTClientListRequest());
            case PTTProtocol.PTT_CLIENT_LIST_RESPONSE:
                return(new PTTClientListResponse());
            case PTTProtocol.PTT_GROUP_LIST_REQUEST:
                return(new PTTGroupListRequest());
            case PTTProtocol.PTT_GROUP_LIST_RESPONSE:
                return(new PTTGroupListResponse());
            case PTTProtocol.PTT_USER_CHANGED:
                return(new PTTUserChanged());
            case PTTProtocol.PTT_USER_LEFT:
                return(new PTTClientLeft());
            case PTTProtocol.PTT_UPDATE_CURRENT_GROUP:
                return(new PTTUpdateCurrentGroup());
            case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:
                return(new PTTGroupSwitchRequest());
            case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE:
                // SimpleResponse is built with the code itself, written here as the constant; the
                // later SimpleResponse cases pass cmd, which holds the same value inside its
                // matched case, so both forms build the object with the received code.
                return(new SimpleResponse(PTTProtocol.PTT_GROUP_SWITCH_RESPONSE));
            case PTTProtocol.PTT_GROUP_CHANGED:
                return(new PTTGroupChanged());

            /**
             * location stuff
             */
            case PTTProtocol.PTT_POSITION_UPDATE:
                return(new PTTPositionUpdate());
                
            case PTTProtocol.PTT_POSITION_UPDATE_RESP:
                return(new PTTPositionUpdateResponse());
                
            /**
             * buddy list requests
             */
            case PTTProtocol.PTT_CHANGE_NOTIFICATION_SUBSCRIPTION:
                return(new PTTChangeNotificationSubscription());

            /**
             * invocation service
             */
            case PTTProtocol.PTT_RMI_REQUEST:
                return(new PTTInvokeRequest());
            case PTTProtocol.PTT_RMI_RESULT:
                return(new PTTInvokeResult());
            case PTTProtocol.PTT_SESSION_CREATE:
                return(new PTTSessionCreate());
            case PTTProtocol.PTT_SESSION_REQUEST:
                return(new PTTSessionRequest());
            case PTTProtocol.PTT_SESSION_RESPONSE:
                return(new PTTSessionResponse());
            case PTTProtocol.PTT_SESSION_NOTIFICATION:
                return(new PTTSessionNotification());
            case PTTProtocol.PTT_SESSION_MODIFY:
                return(new PTTSessionModify());

            /**
             * map integration
             */
            case PTTProtocol.PTT_MAP_REQUEST:
                return(new PTTMapRequest());
                
            case PTTProtocol.PTT_MAP_RESPONSE:
                return(new PTTMapResponse());
                
                
            /**
             * Status service
             */
            case PTTProtocol.PTT_STATUS_LIST_MESSAGE:
                return(new PTTStatusListMessage());
            case PTTProtocol.PTT_SWITCH_STATUS_REQUEST:
                return(new PTTSwitchStatusRequest());
            case PTTProtocol.PTT_SWITCH_STATUS_MESSAGE:
                return(new PTTSwitchStatusMessage());

            /**
             * File transmission stuff
             */
            case PTTProtocol.PTT_SEND_FILE_PER_EMAIL_REQUEST:
                return(new PTTSendFilePerEmailRequest());
            case PTTProtocol.PTT_SEND_FILE_PER_EMAIL_RESPONSE:
                return(new PTTSendFilePerEmailResponse());

            /**
             * group management stuff
             */
            case PTTProtocol.PTT_UPDATE_GROUP_REQUEST:
                return(new PTTUpdateGroupRequest());
            case PTTProtocol.PTT_UPDATE_GROUP_RESPONSE:
                return(new PTTUpdateGroupResponse());
            case PTTProtocol.PTT_SEARCH_GROUP_REQUEST:
                return(new PTTSearchGroupRequest());
            case PTTProtocol.PTT_SEARCH_GROUP_RESPONSE:
                return(new PTTSearchGroupResponse());
            case PTTProtocol.PTT_GROUP_REQUEST:
                return(new PTTGroupRequest());
            case PTTProtocol.PTT_GROUP_RESPONSE:
                return(new PTTGroupResponse());
            case PTTProtocol.PTT_UPDATE_MY_GROUP_REQUEST:
                return(new PTTUpdateMyGroupRequest());
            case PTTProtocol.PTT_UPDATE_MY_GROUP_RESPONSE:
                return(new SimpleResponse(cmd));

            case PTTProtocol.PTT_MY_GROUP_NOTIFICATION:
                return(new PTTMyGroupNotification());

            case PTTProtocol.PTT_GROUP_MEMBERS_REQUEST:
                return(new PTTGroupMembersRequest());
            case PTTProtocol.PTT_GROUP_MEMBERS_RESPONSE:
                return(new PTTGroupMembersResponse());
            case PTTProtocol.PTT_UPDATE_GROUP_MEMBER_REQUEST:
                return(new PTTUpdateGroupMemberRequest());
            case PTTProtocol.PTT_UPDATE_GROUP_MEMBER_RESPONSE:
                return(new SimpleResponse(cmd));
            case PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION:
                return(new PTTGroupRequestNotification());

            case PTTProtocol.PTT_SEARCH_USER_REQUEST:
                return(new PTTSearchUserRequest());
            case PTTProtocol.PTT_SEARCH_USER_RESPONSE:
                return(new PTTSearchUserResponse());
            case PTTProtocol.PTT_USER_REQUEST:
                return(new PTTUserRequest());
            case PTTProtocol.PTT_USER_RESPONSE:
                return(new PTTUserResponse());
            case PTTProtocol.PTT_UPDATE_BUDDY_REQUEST:
                return(new PTTUpdateBuddyRequest());
            case PTTProtocol.PTT_UPDATE_BUDDY_RESPONSE:
                return(new SimpleResponse(cmd));
            case PTTProtocol.PTT_BUDDY_NOTIFICATION:
                return(new PTTBuddyNotification());
            case PTTProtocol.PTT_BUDDY_REQUEST_NOTIFICATION:
                return(new PTTBuddyRequestNotification());

            /**
             * user management stuff
             */
            case PTTProtocol.PTT_UPDATE_MY_PROFILE_REQUEST:
                return(new PTTUpdateMyProfileRequest());

            case PTTProtocol.PTT_UPDATE_MY_PROFILE_RESPONSE:
                return(new SimpleResponse(cmd));
                
            case PTTProtocol.PTT_MY_PROFILE_NOTIFICATION:
                return(new PTTMyProfileNotification());

            /**
             * messaging stuff
             */
            case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST:
                return(new PTTSubmitMessageRequest());
            case PTTProtocol.PTT_SUBMIT_MESSAGE_RESPONSE:
                return(new PTTUpdateMessageResponse());
            case PTTProtocol.PTT_MESSAGE_NOTIFICATION:
                return(new PTTMessageNotification());

            case PTTProtocol.PTT_UPDATE_RECIPIENT_INFO_REQ:
                return(new PTTUpdateRecipientInfoRequest());
            case PTTProtocol.PTT_DELETE_MESSAGE_REQ:
                return(new PTTDeleteMessageRequest());

            default:
                // Returning null rather than throwing leaves the handling of unknown codes to the
                // caller.
                return(null);
        }
    }
    
    

    /**
     * initialize local message parameters
     * 
     * @param flags
     * @param id
     * @param requestId
     */
    public void init(int flags, int id, int requestId) {
        // Replaces the flags word outright instead of OR-ing, so bits raised earlier by setId or
        // setRequestId are dropped, and hasPacketId and isResponsePacket then follow only the
        // flags argument; for example init(0x02, 7, 42) leaves hasPacketId false even though
        // getId() returns 7.
        this.flags = flags;
        this.id = id;
        this.requestId = requestId;
    }

    /**
     * sets the packet id. A previously set ID will be overridden with the ID set
     * by this method.
     */
    public void setId(int id) {
        // Raises FLAG_MESSAGE_ID_SET before storing the id; the bit stays set even after a later
        // setId(-1), because only init can clear it.
        setPacketFlag(FLAG_MESSAGE_ID_SET);
        this.id = id;
    }

    /**
     * returns the remote packet identifier if applicable
     */
    public int getId() {
        // A fresh packet returns -1 here, so check hasPacketId to tell whether the id came from
        // setId or from a flag passed to init.
        return (id);
    }

    /**
     * returns the request id for the packet (if applicable)
     */
    public int getRequestId() {
        // Meaningful as a reply reference only when isResponsePacket is true; otherwise it is the
        // starting 0 or whatever init received.
        return (requestId);
    }

    /**
     * returns the packet flags
     */
    public int getPacketFlags() {
        // Returns the raw word, for example 0x03 after both setId and setRequestId on a fresh
        // packet.
        return (flags);
    }

    /**
     * returns if a particular packet flag is set
     */
    private boolean hasPacketFlag(int flag) {
        // Compares against the whole mask, so a multi-bit argument needs every one of its bits:
        // with flags 0x01, hasPacketFlag(0x03) is false while hasPacketFlag(0x01) is true.
        return ((flags & flag) == flag);
    }

    /**
     * sets a packet flag
     */
    private void setPacketFlag(int flag) {
        // OR only adds bits; apart from init overwriting the whole word, nothing here clears one.
        flags |= flag;
    }

    /**
     * returns if the packet has an explicitly set id
     */
    public boolean hasPacketId() {
        // Reads the flag rather than comparing id with -1, so an id passed to init without
        // FLAG_MESSAGE_ID_SET in its flags still counts as unset.
        return (hasPacketFlag(FLAG_MESSAGE_ID_SET));
    }

    /**
     * returns if the packet has a request id
     */
    public boolean isResponsePacket() {
        // Keyed on FLAG_REQUEST_ID_SET rather than on requestId being non-zero, so setRequestId(0)
        // still makes this true.
        return (hasPacketFlag(FLAG_REQUEST_ID_SET));
    }

    /**
     * indicates if a response packet is expected for this packet
     */
    public boolean shallGetResponse() {
        // Any code not listed here returns false, so a new packet type that expects a reply
        // needs an entry.
        switch (getCode()) {
            // Switches on the subclass's getCode, so the answer follows the concrete packet's code
            // and nothing stored in this class; each run of grouped cases falls through to its
            // shared return(true).
            case PTTProtocol.PTT_LOGIN_REQUEST:
            case PTTProtocol.PTT_KEEPALIVE_REQUEST:
            case PTTProtocol.PTT_TIMESYNC_REQUEST:
            case PTTProtocol.PTT_STARTCALL_REQUEST:

            case PTTProtocol.PTT_CLIENT_LIST_REQUEST:
            case PTTProtocol.PTT_GROUP_LIST_REQUEST:
            case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:

            case PTTProtocol.PTT_AUTO_CONFIG_REQUEST:
            
            case PTTProtocol.PTT_RMI_REQUEST:
            case PTTProtocol.PTT_SESSION_CREATE:
            case PTTProtocol.PTT_SESSION_REQUEST:

            case PTTProtocol.PTT_SWITCH_STATUS_REQUEST:

            case PTTProtocol.PTT_MAP_REQUEST:
                return (true);

            // Group management
            case PTTProtocol.PTT_SEARCH_GROUP_REQUEST:
            // This second run of cases ends in a return(true) with the same effect as the first,
            // so the split only groups the codes by topic.
            case PTTProtocol.PTT_UPDATE_MY_GROUP_REQUEST:

            case PTTProtocol.PTT_GROUP_MEMBERS_REQUEST:
            case PTTProtocol.PTT_UPDATE_GROUP_MEMBER_REQUEST:

            case PTTProtocol.PTT_SEARCH_USER_REQUEST:
            case PTTProtocol.PTT_USER_REQUEST:
            case PTTProtocol.PTT_UPDATE_BUDDY_REQUEST:

            case PTTProtocol.PTT_SEND_FILE_PER_EMAIL_REQUEST:
                return(true);

            // Submitted messages also wait for a reply, like the requests listed above.
            case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST:
                return(true);
                
            default:
                return (false);
        }
    }
    
    /**
     * sets the request id for the packet
     */
    public void setRequestId(int requestId) {
        // Raising FLAG_REQUEST_ID_SET is what makes isResponsePacket true, and the bit stays until
        // a later init overwrites the flags.
        setPacketFlag(FLAG_REQUEST_ID_SET);
        this.requestId = requestId;
    }

    // --- Log Functions --------------------------------------------------
    @Override
    public void writeXml(XmlWriter w) throws IOException
    {
        // Writes the common header as attributes of one PTTPacket element; numbers become text by
        // concatenation with an empty string, so a fresh packet shows flags 0, id -1 and req 0.
        w.writeStartElement("PTTPacket");
        w.writeAttribute("cmd", "" + getCode());
        // Only the simple class name is written, so two packet classes with the same simple name
        // in different packages would look alike in the log.
        w.writeAttribute("class", TextUtils.simpleName(this.getClass()));
        w.writeAttribute("flags", "" + flags);
        w.writeAttribute("id", "" + id);
        w.writeAttribute("req", "" + requestId);
        // Hands the whole packet to the shared serializer, whose output lands inside the same
        // element before the end tag closes it.
        w.writeObject(xmlAttributesWriter, this);
        w.writeEndElement();
    }

    @Override
    public String toString()
    {
        // Builds the XML text in memory; on IOException it logs the error and returns whatever was
        // written so far, so toString never throws it but may yield partial XML.
        StringBufferWriter out = new StringBufferWriter();
        try
        {
            XmlWriter w = new XmlWriter(out);
            writeXml(w);
            w.close();
        }
        catch (IOException e)
        {
            log.error("IOException on XML String operations. OOM? ", e);
        }
        return(out.toString());
    }

    static
    {
        try
        {
            // Loads a serializer class by name when this class is initialized; any Exception, such
            // as ClassNotFoundException, an instantiation failure or a ClassCastException from the
            // cast, falls back to a plain XmlSerializer, so writeXml always has a serializer to
            // use.
            Class cls = Class.forName("com.elvirix.obfuscated.xd");
            xmlAttributesWriter = (XmlSerializer) cls.newInstance();
        }
        catch (Exception e)
        {
            xmlAttributesWriter = new XmlSerializer();
        }
    }

}
