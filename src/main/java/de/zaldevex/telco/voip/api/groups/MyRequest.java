/*
 * Pairs a requesting client with a group member entry, plus a flag for whether the user ignored
 * the request. Identity is the pair of user id and group id: getId packs them into one long, and
 * equals and hashCode both use them. The stream constructor reads client, member and flag in the
 * order serializeTo writes them.
 */
package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyRequest
{
    public static final String CLASS_VERSION = "2.4.0";

    public ClientDescriptor client;
    public GroupMemberDescriptor member;

    /**
     * Package-private and read here through isIgnoredByUser; it is copied, serialized and read
     * back with the request.
     */
    boolean ignoredByUser = false;

    public MyRequest(MyRequest request)
    {
        if (request != null)
        {
            this.client = new ClientDescriptor(request.client);
            this.member = new GroupMemberDescriptor(request.member);
            this.ignoredByUser = request.ignoredByUser;
        }
    }

    public MyRequest(ClientDescriptor client, GroupMemberDescriptor member)
    {
        this.client = client;
        this.member = member;
    }

    public MyRequest(InputStream in) throws IOException
    {
        /* Descriptoren einlesen */
        this.client = (ClientDescriptor) WireFormat.readDescriptor(in, new ClientDescriptor());
        this.member = (GroupMemberDescriptor) WireFormat.readDescriptor(in, new GroupMemberDescriptor());
        this.ignoredByUser = WireFormat.readBoolean(in);
    }

    public void serializeTo(OutputStream out) throws IOException {
		/* Descriptoren schreiben */
        ProtoWriter.writeMessage(out, this.client);
        ProtoWriter.writeMessage(out, this.member);
        ProtoWriter.writeBool(out, this.ignoredByUser);
	}

    public boolean isIgnoredByUser()
    {
        return this.ignoredByUser;
    }

    /**
     * Any status other than GROUP_STATUS_REQUESTED counts as cancelled, including participant or
     * banned; isNewRequest is the exact negation.
     */
    public boolean isCancelled()
    {
        return this.member.getRights().getStatus() != PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED;
    }

    public boolean isNewRequest()
    {
        return !isCancelled();
    }

    public int getUserId()
    {
        return this.client.userId;
    }

    public int getGroupId()
    {
        return this.member.getGroupId();
    }

    /**
     * User id fills the upper 32 bits and group id the lower. Example: user 5, group 7 gives 5 <<
     * 32 | 7 = 21474836487.
     */
    public long getId()
    {
        return (long) this.client.userId << 32 | this.member.getGroupId();
    }

    public int hashCode()
    {
        return new Long(getId()).hashCode();
    }

    /**
     * Uses the same two ids as getId, so equal requests share a hash code.
     */
    public boolean equals(Object o)
    {
        if (o instanceof MyRequest)
        {
            MyRequest other = (MyRequest) o;

            return this.client.userId == other.client.userId && this.member.getGroupId() == other.member.getGroupId();
        }
        else
        {
            return false;
        }
    }

    public String toString()
    {
        return "<MyRequest username=\"" + this.client.username + "\" userId=\"" + this.member.getUserId() + "\" groupId=\"" + this.member.getGroupId() + "\" status=\"" + this.member.getRights().getStatus() + "\" />";
    }
}
