/*
 * Describes one selectable user status: an id, a name, an icon, a position in the list and a
 * default marker. Four on/off properties are packed as bits into the single int flags. Each
 * boolean setter sets or clears only its own bit and the matching getter tests that bit, so the
 * properties stay independent. Instances sort by orderIndex alone, and isObsolete is derived from
 * the two client-type bits.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class StatusTO implements Serializable, Comparable<StatusTO>
{
    private static final long serialVersionUID = 5780321491526961375L;
    public static final int NEW_STATUS_ID = -1;

    private int statusId;
    private int orderIndex;
    private String name;
    private int iconId = 0;
    private boolean isDefault = false;

    /**
     * Bit 0x01 is PTT, 0x02 positioning, 0x04 PC client and 0x08 mobile client. Example: PTT and
     * mobile set gives 0x09, which is 9.
     */
    private int flags = 0;
    private static final int BMSK_PTT_ACTIVE = 0x01;
    private static final int BMSK_POSITIONING_ACTIVE = 0x02;
    private static final int BMSK_PC_CLIENT_STATUS = 0x04;
    private static final int BMSK_MOB_CLIENT_STATUS = 0x08;


    public int getIconId()
    {
        return this.iconId;
    }

    public void setIconId(int iconId)
    {
        this.iconId = iconId;
    }

    public boolean isDefault()
    {
        return this.isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getOrderIndex()
    {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex)
    {
        this.orderIndex = orderIndex;
    }

    public boolean isPositioningActive()
    {
        return (flags&BMSK_POSITIONING_ACTIVE)!=0;
    }

    public void setPositioningActive(boolean sendPositions)
    {
        // OR with the mask sets just this bit, and AND with the inverted mask clears just it,
        // leaving the other three untouched.
        if (sendPositions)
        {
            flags|=BMSK_POSITIONING_ACTIVE;
        }
        else
        {
            flags&=~BMSK_POSITIONING_ACTIVE;
        }
    }

    public boolean isPttActive()
    {
        return (flags&BMSK_PTT_ACTIVE)!=0;
    }

    public void setPttActive(boolean isPttActive)
    {
        if (isPttActive)
        {
            flags|=BMSK_PTT_ACTIVE;
        }
        else
        {
            flags&=~BMSK_PTT_ACTIVE;
        }
    }


    public boolean isPCClientStatus()
    {
        return (flags&BMSK_PC_CLIENT_STATUS)!=0;
    }

    public void setPCClientStatus(boolean status)
    {
        if (status)
        {
            flags|=BMSK_PC_CLIENT_STATUS;
        }
        else
        {
            flags&=~BMSK_PC_CLIENT_STATUS;
        }
    }

    public boolean isMobileClientStatus()
    {
        return (flags&BMSK_MOB_CLIENT_STATUS)!=0;
    }

    public void setMobileClientStatus(boolean status)
    {
        if (status)
        {
            flags|=BMSK_MOB_CLIENT_STATUS;
        }
        else
        {
            flags&=~BMSK_MOB_CLIENT_STATUS;
        }
    }

    public int getStatusId()
    {
        return statusId;
    }

    public void setStatusId(int statusId)
    {
        this.statusId = statusId;
    }

    /**
     * The packed value can be read as a whole, but only the four boolean setters change it.
     */
    public int getFlags()
    {
        return flags;
    }

    @Override
    public int compareTo(StatusTO status)
    {
        // Orders by orderIndex only, so 2 against 5 gives -1. Two statuses with equal orderIndex
        // compare as 0 even if their names differ, and sorted sets and maps then treat them as the
        // same element.
        return (orderIndex < status.orderIndex) ? -1 : ((orderIndex == status.orderIndex) ? 0 : 1);
    }

    /**
     * Determine if a status is still used
     * @return <code>true</code> if the status is neither a PC client nor a mobile client status
     */
    public boolean isObsolete()
    {
        // Example: flags 0x03 (PTT and positioning only) counts as obsolete, while 0x04 or 0x08
        // does not.
        return !isPCClientStatus() && !isMobileClientStatus();
    }
}
