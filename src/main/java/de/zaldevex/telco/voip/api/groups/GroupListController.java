/*
 * Declares the group operations of the API: searching and switching groups, managing members,
 * invitations and requests, editing the user's MyGroup list, and registering GroupListListener
 * objects. Many change or query operations return void and report back through a callback
 * interface from this package. Lookups such as getMyGroup, getRequests and localSearch return
 * values directly. The FIRE_ constants give distinct event codes from 1 to 7.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.util.Vector;

public interface GroupListController
{
    /* Listener Events */
    public static final int FIRE_GROUP_CHANGED = 1;
    /**
     * Values must stay distinct from the other FIRE_ codes, 1 to 7, so events can be told apart.
     */
    public static final int FIRE_GROUP_INVITE  = 2;
    public static final int FIRE_GROUP_USERS_CHANGED = 3;
    public static final int FIRE_GROUP_SWITCHED      = 4;
    public static final int FIRE_GROUP_LIST          = 5;
    public static final int FIRE_GROUP_REQUEST       = 6;
    public static final int FIRE_GROUP_REQUEST_CANCELLED = 7;

    // Functions //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setGroupSubscription(int groupId, boolean groupSubscribe);
    /**
     * Returns a raw Vector; the element type is not fixed by the signature.
     */
    public Vector localSearch(String searchName);
    public Vector getMySearchResult();
    public void searchGroups(String search, boolean ignoreRight, SearchGroupCallback callback);
    public void switchToNullGroup(SwitchGroupCallback callback);
    /**
     * Unlike switchGroup, this both returns a boolean and takes a callback.
     */
    public boolean rotateChannel(boolean all, int groupId, SwitchGroupCallback callback);

    // Listener Definitions //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void addListener(GroupListListener listener);
    /**
     * Spelled removeListner; implementations and callers must use this exact name.
     */
    public void removeListner(GroupListListener listener);

    /* Methoden */
    public boolean isActiveGroup(int groupId);

    /* öffentliche Methoden */
    public MyGroup getMyGroup(int groupId);
    /**
     * Overload of getMyGroup looked up by alias instead of group id.
     */
    public MyGroup getMyGroup(String alias);
    /**
     * Returns the plain GroupDescriptor, while getActiveMyGroup returns the MyGroup wrapper that
     * also carries rights and settings.
     */
    public GroupDescriptor getActiveGroup();
    public MyGroup getCurrentMyGroup();
    public MyGroup getActiveMyGroup();

    /**
     * Returns plain int ids rather than MyGroup objects; count is the number asked for.
     */
    public int[] getLastUsageGroups(int count);

    public Vector<MyGroup> getMyGroups();

    public void switchGroup(int groupId, SwitchGroupCallback callback);

    // Requests /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void groupRequest(int groupId, GroupRequestCallback callback);
    public void inviteGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback);

    // Request Management ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void requestGroup(int groupId, UpdateMyGroupCallback callback);
    public void banGroupMember(int i, int im, UpdateGroupMemberCallback callback);
    public void unbanGroupMember(int i, int im, UpdateGroupMemberCallback callback);
    public void updateGroupMember(GroupMemberDescriptor descriptor, UpdateGroupMemberCallback callback);
    public void createNewGroup(GroupDescriptor groupDescriptor, UpdateGroupCallback callback);
    public void updateGroup(GroupDescriptor group, UpdateGroupCallback callback);
    public void requestGroupMembers(int groupId, GroupMembersCallback callback);

    // My Group Management ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateMyGroup(int i, int id, GroupSettingsDescriptor groupSettings, UpdateMyGroupCallback callback);
    public void updateMyGroupSettings(int id, GroupSettingsDescriptor groupSettings, UpdateMyGroupCallback callback);
    public void setLastUsageGroup(int id);
    public void deleteGroup(int i, UpdateGroupCallback callback);

    // InvitationManagement ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void acceptGroupInvite(int i, UpdateMyGroupCallback callback);
    public void leaveGroup(int i, UpdateMyGroupCallback callback);
    public void rejectGroupInvite(int i, UpdateMyGroupCallback callback);
    /**
     * acceptRequest and rejectRequest take the MyRequest itself and a callback, while
     * ignoreRequest takes no callback.
     */
    public void acceptRequest(MyRequest request, UpdateGroupMemberCallback callback);
    public void rejectRequest(MyRequest request, UpdateGroupMemberCallback callback);
    public MyRequest getRequestForAliasInCurrentGroup(String alias);
    public void ignoreRequest(MyRequest sGroup);
    public Vector getRequests();
    public Vector getRequestForCurrentGroup();
    public Vector getRequestsForGroup(int id);

    /**
     * MyRequest.getId builds a long key from user id and group id; this lookup's key is a boxed
     * Long.
     */
    public MyRequest getMyRequest(Long id);

    // Persistent Information /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void saveMyGroups();
}
