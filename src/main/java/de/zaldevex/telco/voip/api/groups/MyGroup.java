/*
 * Bundles one group's descriptor with the user's rights, settings and owner in that group. The
 * InputStream constructor and serializeTo use the order group, rights, settings, owner. When
 * reading settings or owner throws IOException, a default is put in and reading goes on.
 * getCompareValue ranks owner, rights and status from 1 to 8, and update merges another MyGroup in
 * and reports any change.
 */
package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyGroup implements PTTUserGroupStatusConstants {
    public static final String CLASS_VERSION = "2.4.0";
    private static final Log LOG = LogFactory.getLog(MyGroup.class);

    /**
     * All four fields are public and stay null after the no-argument constructor or a copy of
     * null; getCompareValue, update and serializeTo check for null before use.
     */
    public GroupDescriptor group;
    public GroupRightsDescriptor rights;
    public GroupSettingsDescriptor settings;
    public ClientDescriptor owner;

    public MyGroup()
    {
    }

    /**
     * Owner becomes a new empty ClientDescriptor, not null.
     */
    public MyGroup(GroupDescriptor group, GroupRightsDescriptor rights, GroupSettingsDescriptor settings)
    {
        /* Daten speichern */
        this.group = group;
        this.rights = rights;
        this.settings = settings;
        this.owner = new ClientDescriptor();
    }

    public MyGroup(GroupDescriptor group, GroupRightsDescriptor rights, GroupSettingsDescriptor settings, ClientDescriptor owner)
    {
        /* Daten speichern */
        this.group = group;
        this.rights = rights;
        this.settings = settings;
        this.owner = owner;
    }

    /**
     * Deep-copies all four parts through their copy constructors; a null argument leaves every
     * field null.
     */
    public MyGroup(MyGroup group)
    {
        /* überprüfen */
        if (group != null)
        {
            /* kopieren */
            this.group = new GroupDescriptor(group.group);
            this.rights = new GroupRightsDescriptor(group.rights);
            this.settings = new GroupSettingsDescriptor(group.settings);
            this.owner = new ClientDescriptor(group.owner);
        }
    }

    public MyGroup(InputStream in) throws IOException
    {
        /* GroupDescriptor einlesen */
        this.group = (GroupDescriptor) WireFormat.readDescriptor(in, new GroupDescriptor());
        this.rights = (GroupRightsDescriptor) WireFormat.readDescriptor(in, new GroupRightsDescriptor());
        /* Hasnt settings? */
        try
        {
            // An IOException here is taken as missing settings: defaults are used and reading
            // continues with the owner.
            this.settings = (GroupSettingsDescriptor) WireFormat.readDescriptor(in, new GroupSettingsDescriptor());
        }
        catch (IOException e)
        {
            this.settings = new GroupSettingsDescriptor();
            MyGroup.LOG.info("MyGroup input stream had no settings, new settings created.");
        }

        /* Hasnt owner? */
        try
        {
            // A failed owner read leaves owner null, which serializeTo later writes as an empty
            // ClientDescriptor.
            this.owner = (ClientDescriptor) WireFormat.readDescriptor(in, new ClientDescriptor());
        }
        catch (IOException e)
        {
            this.owner = null;
            MyGroup.LOG.warn("MyGroup input stream had no owner, owner is set to null.");
        }
    }

    public void serializeTo(OutputStream out) throws IOException
    {
        /* GroupDescriptor schreiben */
        ProtoWriter.writeMessage(out, this.group);
        ProtoWriter.writeMessage(out, this.rights);
        // Null settings and owner are written as empty descriptors so the stream always carries
        // four messages for the reader.
        ProtoWriter.writeMessage(out, this.settings == null ? new GroupSettingsDescriptor() : this.settings);
        ProtoWriter.writeMessage(out, this.owner == null ? new ClientDescriptor() : this.owner);
    }

    /**
     * Checks run in this order and the first match wins: owner 1, operator 2, moderator 3, muted
     * 5, participant or subscribed 4, requested 6, invited 7, banned 8, else Integer.MAX_VALUE.
     * Example: a muted subscribed non-owner gets 5, not 4.
     */
    public int getCompareValue(int userId)
    {
        /* Owner? */
        if (this.group != null && this.group.getOwnerId() == userId)
        {
            return 1;
        }

        /* Überprüfen passivmitglied */
        if (this.rights != null)
        {
            if (this.rights.isOperator())
            {
                return 2;
            }
            else if (this.rights.isModerator())
            {
                return 3;
            }
            else if (this.rights.isMuted())
            {
                return 5;
            }
            else if (this.rights.getStatus() == GROUP_STATUS_PARTICIPANT || this.rights.getStatus() == GROUP_STATUS_SUBSCRIBED)
            {
                return 4;
            }
            else if (this.rights.getStatus() == GROUP_STATUS_REQUESTED)
            {
                return 6;
            }
            else if (this.rights.getStatus() == GROUP_STATUS_INVITED)
            {
                return 7;
            }
            else if (this.rights.getStatus() == GROUP_STATUS_BANNED)
            {
                return 8;
            }
        }

        return Integer.MAX_VALUE;
    }

    public String toString()
    {
        return "<MyGroup name=\"" + this.group + "\"> " + this.rights + " " + this.settings + " " + this.owner + " </MyGroup>";
    }

    /**
     * Merges group, rights and settings: an existing part is updated from the argument, a missing
     * one takes the argument's object itself, not a copy. Owner is not merged. Returns true if any
     * of the three changed.
     */
    public boolean update(MyGroup group)
    {
        boolean updated = false;

        if (this.group != null)
        {
            updated = this.group.update(group.group);
        }
        else if (group.group != null)
        {
            this.group = group.group;
            updated = true;
        }

        if (this.rights != null)
        {
            if (this.rights.update(group.rights))
            {
                updated = true;
            }
        }
        else if (group.rights != null)
        {
            this.rights = group.rights;
            updated = true;
        }

        if (this.settings != null)
        {
            if (this.settings.update(group.settings))
            {
                updated = true;
            }
        }
        else if (group.settings != null)
        {
            this.settings = group.settings;
            updated = true;
        }

        return updated;
    }

    public boolean equals(MyGroup otherGroup)
    {
        // Compares group descriptors only; as an overload of equals it is picked only where the
        // argument's static type is MyGroup.
        return otherGroup != null && this.group.equals(otherGroup.group);
    }

	/**
	 * True for invited, participant and subscribed; requested, banned and any other status give
	 * false.
	 */
	public static boolean hasAccess(int status) {
		return status == GROUP_STATUS_INVITED
				|| status == GROUP_STATUS_PARTICIPANT
				|| status == GROUP_STATUS_SUBSCRIBED;
	}
}
