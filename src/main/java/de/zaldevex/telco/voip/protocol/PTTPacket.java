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
     * Shared by all packets for the extra output in writeXml. It is assigned by the static block
     * at the end of the class.
     */
    private static XmlSerializer xmlAttributesWriter = null;
    
    /**
     * Each flag is a single bit tested by hasPacketFlag, so a new flag needs an unused bit.
     */
    final static int FLAG_MESSAGE_ID_SET = 0x01;
    final static int FLAG_REQUEST_ID_SET = 0x02;
    
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;

    private static final Log log = LogFactory.getLog(PTTPacket.class);

    /**
     * This is an instance field, not a constant; -1 is the id a packet holds until setId or init
     * supplies one.
     */
    private int GENERATE_NEW_ID = -1;
    
    private int flags = 0;
    /**
     * Starts at -1 without FLAG_MESSAGE_ID_SET, so hasPacketId stays false until setId, or init
     * with that flag, is called.
     */
    private int id = GENERATE_NEW_ID;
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
        // Codes mix decimal and hex: 0x33 to 0x35 are 51 to 53 and 0x46 to 0x47 are 70 to 71,
        // which are distinct from decimal 35 and 46. Gaps such as 12, 19, 30 or 1002 fall to
        // default and return null, so callers must check for null. Each call returns a new
        // instance.
        switch(cmd)
        {
            case 0:
                return(new PTTServerGreeting());
            case 1:
                return(new PTTLoginRequest());
            case 2:
                return(new PTTLoginResponse());
            case 3:
                return(new PTTKeepAliveRequest());
            case 4:
                return(new PTTKeepAliveResponse());
            case 5:
                return(new PTTConfigureParameter());
            case 6:
                return(new PTTBye());
            case 7:
                return(new PTTTimesyncRequest());
            case 8:
                return(new PTTTimesyncResponse());
            case 9:
                return(new PTTTimesyncAck());
            case 10:
                return(new PTTUpdateTimestamp());
            case 11:
                return(new PTTStartCallRequest());
            case 13:
                return(new PTTStartCallResponse());
            case 14:
                return(new PTTVoiceData());
            case 15:
                return(new PTTStopCall());
            case 16:
                return(new PTTAutoConfigRequest());
            case 17:
                return(new PTTAutoConfigResponse());
            case 18:
                return(new PTTCallInterrupted());
            case 20:
                return(new PTTClientListRequest());
            case 21:
                return(new PTTClientListResponse());
            case 22:
                return(new PTTGroupListRequest());
            case 23:
                return(new PTTGroupListResponse());
            case 24:
                return(new PTTUserChanged());
            case 25:
                return(new PTTClientLeft());
            case 26:
                return(new PTTUpdateCurrentGroup());
            case 27:
                return(new PTTGroupSwitchRequest());
            case 28:
                // Codes 28, 91, 107, 112 and 125 all build SimpleResponse, passing the code along
                // so one class serves several responses.
                return(new SimpleResponse(28));
            case 29:
                return(new PTTGroupChanged());

            /**
             * location stuff
             */
            case 35:
                return(new PTTPositionUpdate());
                
            case 36:
                return(new PTTPositionUpdateResponse());
                
            /**
             * buddy list requests
             */
            case 32:
                return(new PTTChangeNotificationSubscription());

            /**
             * invocation service
             */
            case 40:
                return(new PTTInvokeRequest());
            case 41:
                return(new PTTInvokeResult());
            case 42:
                return(new PTTSessionCreate());
            case 43:
                return(new PTTSessionRequest());
            case 44:
                return(new PTTSessionResponse());
            case 45:
                return(new PTTSessionNotification());
            case 46:
                return(new PTTSessionModify());

            /**
             * map integration
             */
            case 0x46:
                return(new PTTMapRequest());
                
            case 0x47:
                return(new PTTMapResponse());
                
                
            /**
             * Status service
             */
            case 0x33:
                return(new PTTStatusListMessage());
            case 0x34:
                return(new PTTSwitchStatusRequest());
            case 0x35:
                return(new PTTSwitchStatusMessage());

            /**
             * File transmission stuff
             */
            case 1000:
                return(new PTTSendFilePerEmailRequest());
            case 1001:
                return(new PTTSendFilePerEmailResponse());

            /**
             * group management stuff
             */
            case 100:
                return(new PTTUpdateGroupRequest());
            case 101:
                return(new PTTUpdateGroupResponse());
            case 102:
                return(new PTTSearchGroupRequest());
            case 103:
                return(new PTTSearchGroupResponse());
            case 104:
                return(new PTTGroupRequest());
            case 105:
                return(new PTTGroupResponse());
            case 106:
                return(new PTTUpdateMyGroupRequest());
            case 107:
                return(new SimpleResponse(cmd));

            case 108:
                return(new PTTMyGroupNotification());

            case 109:
                return(new PTTGroupMembersRequest());
            case 110:
                return(new PTTGroupMembersResponse());
            case 111:
                return(new PTTUpdateGroupMemberRequest());
            case 112:
                return(new SimpleResponse(cmd));
            case 113:
                return(new PTTGroupRequestNotification());

            case 120:
                return(new PTTSearchUserRequest());
            case 121:
                return(new PTTSearchUserResponse());
            case 122:
                return(new PTTUserRequest());
            case 123:
                return(new PTTUserResponse());
            case 124:
                return(new PTTUpdateBuddyRequest());
            case 125:
                return(new SimpleResponse(cmd));
            case 126:
                return(new PTTBuddyNotification());
            case 127:
                return(new PTTBuddyRequestNotification());

            /**
             * user management stuff
             */
            case 90:
                return(new PTTUpdateMyProfileRequest());

            case 91:
                return(new SimpleResponse(cmd));
                
            case 92:
                return(new PTTMyProfileNotification());

            /**
             * messaging stuff
             */
            case 81:
                return(new PTTSubmitMessageRequest());
            case 82:
                return(new PTTUpdateMessageResponse());
            case 83:
                return(new PTTMessageNotification());

            case 88:
                return(new PTTUpdateRecipientInfoRequest());
            case 89:
                return(new PTTDeleteMessageRequest());

            default:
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
        // Replaces flags wholesale, and flag bits are not derived from id or requestId. For
        // example, init(0, 5, 7) leaves both hasPacketId and isResponsePacket false.
        this.flags = flags;
        this.id = id;
        this.requestId = requestId;
    }

    /**
     * sets the packet id. A previously set ID will be overridden with the ID set
     * by this method.
     */
    public void setId(int id) {
        // OR-ing keeps any other flag already set.
        setPacketFlag(FLAG_MESSAGE_ID_SET);
        this.id = id;
    }

    /**
     * returns the remote packet identifier if applicable
     */
    public int getId() {
        // Returns -1 when no id was given.
        return (id);
    }

    /**
     * returns the request id for the packet (if applicable)
     */
    public int getRequestId() {
        return (requestId);
    }

    /**
     * returns the packet flags
     */
    public int getPacketFlags() {
        return (flags);
    }

    /**
     * returns if a particular packet flag is set
     */
    private boolean hasPacketFlag(int flag) {
        // True only if every bit of flag is set.
        return ((flags & flag) == flag);
    }

    /**
     * sets a packet flag
     */
    private void setPacketFlag(int flag) {
        flags |= flag;
    }

    /**
     * returns if the packet has an explicitly set id
     */
    public boolean hasPacketId() {
        return (hasPacketFlag(FLAG_MESSAGE_ID_SET));
    }

    /**
     * returns if the packet has a request id
     */
    public boolean isResponsePacket() {
        // True for any packet given a request id through setRequestId, or given the flag through
        // init, even when the request id is 0.
        return (hasPacketFlag(FLAG_REQUEST_ID_SET));
    }

    /**
     * indicates if a response packet is expected for this packet
     */
    public boolean shallGetResponse() {
        // 52 and 70 are the decimal forms of 0x34 and 0x46 from newPacket. Any code not listed
        // here returns false, so a new packet type that expects a reply needs an entry.
        switch (getCode()) {
            case 1:
            case 3:
            case 7:
            case 11:

            case 20:
            case 22:
            case 27:

            case 16:
            
            case 40:
            case 42:
            case 43:

            case 52:

            case 70:
                return (true);

            // Group management
            case 102:
            case 106:

            case 109:
            case 111:

            case 120:
            case 122:
            case 124:

            case 1000:
                return(true);

            case 81:
                return(true);
                
            default:
                return (false);
        }
    }
    
    /**
     * sets the request id for the packet
     */
    public void setRequestId(int requestId) {
        // Setting a request id marks the packet as a response for isResponsePacket.
        setPacketFlag(FLAG_REQUEST_ID_SET);
        this.requestId = requestId;
    }

    // --- Log Functions --------------------------------------------------
    @Override
    public void writeXml(XmlWriter w) throws IOException
    {
        w.writeStartElement("PTTPacket");
        // Numbers are written as decimal strings. The element name is always PTTPacket, so the
        // class attribute tells subclasses apart.
        w.writeAttribute("cmd", "" + getCode());
        w.writeAttribute("class", TextUtils.simpleName(this.getClass()));
        w.writeAttribute("flags", "" + flags);
        w.writeAttribute("id", "" + id);
        w.writeAttribute("req", "" + requestId);
        // Remaining content comes from the shared serializer chosen in the static block.
        w.writeObject(xmlAttributesWriter, this);
        w.writeEndElement();
    }

    @Override
    public String toString()
    {
        StringBufferWriter out = new StringBufferWriter();
        try
        {
            XmlWriter w = new XmlWriter(out);
            writeXml(w);
            w.close();
        }
        catch (IOException e)
        {
            // On IOException the error is logged, the writer is not closed, and whatever was
            // written so far is returned.
            log.error("IOException on XML String operations. OOM? ", e);
        }
        return(out.toString());
    }

    /**
     * Static initialisers run in source order, so this block runs after the "= null" initialiser
     * of xmlAttributesWriter. Moving it above that field would let the null assignment win. Any
     * Exception from loading, instantiating or casting the named class falls back to a plain
     * XmlSerializer, so the field is non-null once the class is initialised. Errors still
     * propagate.
     */
    static
    {
        try
        {
            Class cls = Class.forName("com.elvirix.obfuscated.xd");
            xmlAttributesWriter = (XmlSerializer) cls.newInstance();
        }
        catch (Exception e)
        {
            xmlAttributesWriter = new XmlSerializer();
        }
    }

}
