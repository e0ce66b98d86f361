/*
 * Feeds a list view with one row per group descriptor, taken at construction from the controller's
 * own groups and later replaced through setData or setMyGroupData. Each getView call reloads the
 * string and icon tables and shows the group's name with its online member count. It then builds a
 * status suffix from the current user's ownership or rights, and sets a type label and icon
 * indexed by the descriptor's type. When the client's group-subscription preference is on and a
 * current group exists, a speaker icon toggles the subscription through the group controller.
 */
package com.elvirix.awesome.android.gui.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

public class GroupsAdapter extends BaseAdapter {
	private final String TAG = GroupsAdapter.class.getSimpleName();
	/**
	 * Shared by all adapters because it is static; getView overwrites it with the current user id,
	 * or with -1 when the service, client or descriptor chain yields null.
	 */
	protected static int user;
    /**
     * Per-row scratch values rewritten on every getView call: the caller's membership record for
     * the row's group, and the suffix appended to its type label.
     */
    private MyGroup groupID;
    private String statusText;
	
    private String[] groupTypes = null;
    private String[] stateTypes = null;
    
    /**
     * Indexed by group type, so types 0 to 4 have an icon (3 and 4 share one); a larger type
     * throws out of bounds in getView, where it is caught and logged.
     */
    private Drawable[] groupTypeImages = null;
    
    GroupListController groupController = null;
    Context context = null;
    /**
     * Row order is the order of this vector; it holds descriptors only, not the membership
     * records.
     */
    Vector<GroupDescriptor> data = new Vector<GroupDescriptor>();
 
    public GroupsAdapter(Context context, GroupListController groupController)
    {
        this.context = context;
        this.groupController = groupController;
 
        initGroupTypes();
        
        // Each entry of getMyGroups is cast to MyGroup, so that list must hold only MyGroup
        // objects; only the embedded descriptor is kept.
        for (Object data : this.groupController.getMyGroups())
        	this.data.add(((MyGroup)data).group);
    }
 
    private void initGroupTypes()
    {
    	// load group types
        stateTypes = context.getResources().getStringArray(R.array.state_array);
        groupTypes = context.getResources().getStringArray(R.array.mode_array);

        // status icons, indexed by group type
    	groupTypeImages = new Drawable[] {
        		context.getResources().getDrawable(R.drawable.groups_unlocked),
        		context.getResources().getDrawable(R.drawable.groups_locked),
        		context.getResources().getDrawable(R.drawable.groups_protected),
        		context.getResources().getDrawable(R.drawable.groups_adhoc),
        		context.getResources().getDrawable(R.drawable.groups_adhoc)
        };
    }
    
    public void setData(Vector<GroupDescriptor> data)
    {
    	// Keeps the caller's vector itself, so later changes to it appear in the list once the
    	// adapter is notified.
    	this.data = data;
    }
    
    public void setMyGroupData(Vector<MyGroup> data)
    {
    	// A new vector is built instead of clearing the current one, so a vector handed in earlier
    	// through setData is left untouched.
    	this.data = new Vector<GroupDescriptor>();
    	for (MyGroup myGroup : data)
    	{
    		this.data.add(myGroup.group);
    	}
    }
 
    public int getCount()
    {
        return data.size();
    }
 
    public Object getItem(int position)
    {
    	// Out-of-range positions throw from Vector.get; they are logged and answered with null.
    	try {
    		return data.get(position);
    	}
    	catch (Exception e) {
    		Log.i(TAG, "trying to access invalid group data");
    		return null;
    	}
    }
 
    public long getItemId(int position)
    {
        // The id is just the position, so ids shift whenever the data is replaced.
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// Unlike getItem, an out-of-range position throws here; only a null entry is handled, by
    	// returning null.
    	GroupDescriptor group = data.get(position);
    	if (group == null) {
    		Log.i(TAG, "something smells rotten ");
    		return null;
    	}
    	
    	initGroupTypes();
    	
        View v = convertView;
        // A recycled row view is reused as is and a new one is inflated only when none is given,
        // so every widget below must be set on every pass.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.groups_item, null);
        }

        try {		
			TextView name = (TextView) v.findViewById(R.id.groupItemName);
			// For example, a group with three members online shows as "Team (3)".
			name.setText(group.getGroupName() + " (" + group.onlineMemberCount + ")");
        } catch (ArrayIndexOutOfBoundsException e) {
        	Log.e(TAG, "caught " + e);
        }

        try {
        	// Any null along the service, client and descriptor chain surfaces as a
        	// NullPointerException, and user becomes -1.
        	user = PTTService.getInstance().getClient().getClientDescriptor().userId;  
        }
        catch (NullPointerException e) {
        	user = -1;
        }
        
        groupID = groupController.getMyGroup(group.getGroupId());
     
        
        // Suffix rules: the owner sees the owner label; for a non-zero type, a membership record
        // with a status other than -1 gets the matching state_array entry, e.g. status 2 gives "
        // (" + stateTypes[2] + ")"; no record or status -1 gives the no-status string without
        // parentheses; type 0 gets no suffix.
        if (group.getOwnerId() == user) {
        	statusText = " (" + context.getResources().getString(R.string.group_details_status_owner) + ")";
        } else if (group.type != 0) {
        		if (groupID != null && (groupID.rights.getStatus() != -1)) {
        			try {
        				// A status past the end of state_array leaves the suffix empty.
        				statusText = " (" + stateTypes[groupID.rights.getStatus()] + ")";
        			} catch (ArrayIndexOutOfBoundsException e) {
        			statusText = "";
        			Log.e(TAG, "group stateTypes: " + stateTypes + " not yet supported");
        			}
        		} else {
        			statusText = context.getResources().getString(R.string.GROUP_STATUS_NONE);
        		}	 
        	} else {
        		statusText = "";
        	}
	        
	    
        MyGroup g = groupID;
        try {
	        TextView statusfield = (TextView) v.findViewById(R.id.groupStatusfield);
	        // The label is the mode_array entry for the type plus the suffix; a type outside
	        // either array jumps to the catch below, leaving the icon and speaker of a recycled
	        // view as they were.
	        statusfield.setText(groupTypes[group.type] + statusText);	    
	
	       	ImageView statusField = (ImageView) v.findViewById(R.id.groupStatusIcon);	
	        statusField.setImageDrawable(groupTypeImages[group.type]);
	        
	        
	        PTTClient client = PTTService.getInstance().getClient();
			// The speaker shows only when the subscription preference is on, the caller has a
			// membership record with a group, and a current group exists; otherwise it is hidden.
			if(client != null && client.getBoolProperty("pref_group_subscription", false) &&
					g!= null && g.group!= null && PTTService.getInstance().getCurrentGroup()!=null) {
				

				
				// Subscribable means: not the current group, rights grant access, status below 5,
				// and type neither 3 nor -1. Unsubscribable means: not the current group and
				// status exactly 5. When neither holds, the speaker is hidden.
				boolean subscribable = g.rights != null &&
										g.group.getGroupId()!=PTTService.getInstance().getCurrentGroup().getGroupId() &&
										(g.rights.hasAccess()) && 
										g.rights.getStatus()<5 && 
										g.group.getType() !=3 && 
										g.group.getType()!=-1;
						
				boolean unsubscribable =	g.rights != null && 
											g.group.getGroupId()!=PTTService.getInstance().getCurrentGroup().getGroupId() &&
											(g.rights.getStatus()==5 );
				boolean invisible = !subscribable && !unsubscribable;

				v.findViewById(R.id.speaker).setVisibility(invisible?View.GONE:View.VISIBLE);
				final MyGroup myGroup = g;
				// A one-element array lets the anonymous listener flip the state it captured; here
				// it starts true, so the first click sends false and shows the menu icon.
				final boolean[] subscribed = { unsubscribable };
				final ImageView speaker = (ImageView)v.findViewById(R.id.speaker);
				if(unsubscribable) {
					speaker.setImageDrawable(context.getResources().getDrawable(R.drawable.speaker));
						
					speaker.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Each click swaps the icon and the direction of the next click
								// until the row is rebuilt.
								subscribed[0] = !subscribed[0];
								groupController.setGroupSubscription(myGroup.group.getGroupId(), subscribed[0]);
								speaker.setImageDrawable(context.getResources().getDrawable(subscribed[0] ? R.drawable.speaker : R.drawable.menu_speaker));

							}
						});
				} else if(subscribable) {
					// In this branch the state starts false, so the first click subscribes and
					// switches to the speaker icon.
					speaker.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_speaker));
					
					speaker.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							subscribed[0] = !subscribed[0];
							groupController.setGroupSubscription(myGroup.group.getGroupId(), subscribed[0]);
							speaker.setImageDrawable(context.getResources().getDrawable(subscribed[0] ? R.drawable.speaker : R.drawable.menu_speaker));

						}
					});
				}
			} else {
				v.findViewById(R.id.speaker).setVisibility(View.GONE);
			}
		}  catch (ArrayIndexOutOfBoundsException e) {
	         Log.e(TAG, "group.type: " + group.type + ", caught " + e);
	     }

     
        return v;
    }
}
