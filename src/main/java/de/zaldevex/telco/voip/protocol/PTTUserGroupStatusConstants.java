package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

/**
 * Rights are distinct powers of two from 1 to 32, so they can be combined as bit flags, with NONE
 * meaning no bit set. Status codes are plain values, not flags: PARTICIPANT (3) shares bits with
 * REQUESTED (1) and INVITED (2).
 */
public interface PTTUserGroupStatusConstants extends NoObfuscate {
    public final static int GROUP_RIGHTS_ADMIN = 32;

    public final static int GROUP_RIGHTS_MODERATOR = 2;

    public final static int GROUP_RIGHTS_NONE = 0;

    public final static int GROUP_RIGHTS_NORMAL = 1;

    public final static int GROUP_RIGHTS_OPERATOR = 4;

    public final static int GROUP_RIGHTS_OWNER = 8;

    public final static int GROUP_RIGHTS_SUPERVISOR = 16;

    /** (-2) the user has been kicked from the group */
    public final static int GROUP_STATUS_KICKED = -2;

    /** (4) the user has been banned from the group */
    public final static int GROUP_STATUS_BANNED = 4;

    /** (2) the user has been invited to the group */
    public final static int GROUP_STATUS_INVITED = 2;

    /** (0) the connected user is not a member of this group */
    public final static int GROUP_STATUS_NONE = 0;

    /** (3) the connected user is a participant member of the group */
    public final static int GROUP_STATUS_PARTICIPANT = 3;

    /** (1) the connected user has requested membership to the group */
    public final static int GROUP_STATUS_REQUESTED = 1;

    /** (5) the connected user has subscribed to the group */
    public final static int GROUP_STATUS_SUBSCRIBED = 5;
}
