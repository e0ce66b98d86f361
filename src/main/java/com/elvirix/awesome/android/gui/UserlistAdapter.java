/*
 * Supplies UserlistActivity's ListView with ClientData rows taken from PTTService's
 * ClientListController, filtered by the current group when there is one and otherwise covering all
 * clients. The data is loaded in the constructor and reloaded on every notifyDataSetChanged, so
 * the list follows the service state. getView builds a fresh row for each call, with status text
 * and icon. It marks the client that UserlistActivity reports as last speaker and passes that name
 * on to ElvirixTabActivity.
 */
package com.elvirix.awesome.android.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

public class UserlistAdapter extends BaseAdapter {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Replaced as a whole on each reload; it starts empty, so a null service yields zero rows.
     */
    private Vector<ClientData> data = new Vector<ClientData>();
    private PTTService pttService = null;
    private Context mContext = null;
    private final int textSize=20;

    public UserlistAdapter(Context context, PTTService pttService) {
        this.pttService = pttService;
        this.mContext = context;
        if(pttService != null){
            if(pttService.getCurrentGroup() != null){
                data = this.pttService.getClientListController()
                        .getAllClients(this.pttService.getCurrentGroup().getGroupId(),false);
            }else {
                data = this.pttService.getClientListController().getAllClients(false);
            }
        }
    }

    /**
     * Replaces the rows with search results, but the next notifyDataSetChanged reloads from the
     * controller and drops them.
     */
    public void setData(SearchUserResultDescriptor[] searchedUsers) {
        data.clear();
        for (SearchUserResultDescriptor s : searchedUsers)
            data.add(new ClientData(s.client));
    }

    public int getCount() {
        if (data == null)
            return 0;
        return data.size();
    }

    /**
     * A position past the end yields null, which UserlistActivity's click handler checks for.
     */
    public Object getItem(int position) {
        if (data != null && position < data.size())
            return data.get(position);
        return null;
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.userlist_item, null);

        // An out-of-range position or a null entry returns no view.
        if (data == null || position >= data.size())
            return null;
        ClientData client = data.get(position);
        if (client == null)
            return null;

        final TextView status = (TextView) view.findViewById(R.id.statusfield);
        final int statusid = client.getStatusId();
        // Without a service the status stays STATUS_UNKNOWN.
        StatusDescriptor sd = StatusDescriptor.STATUS_UNKNOWN;

        if (pttService != null)
            sd = pttService.getStatusDescriptor(statusid);
        status.setText(sd.name);

        //Builds a potential statusicon. If one is given it is set in the view.
        ((AndroidPTTClient)pttService.getClient()).
                buildStatusImage(view,pttService,sd,client.getUsername());

        TextView username = (TextView) view.findViewById(R.id.username);
        if (username != null) {
            username.setText(client.getAlias());
            username.setTextSize(textSize);
            //Determine which entry in the list has the last speaker,
            //report it to the tab activity and change the colours
            if(UserlistActivity.getInstance() != null &&
                    UserlistActivity.getInstance().isLastSpeaker(client.getUserId())) {
                // The alias just set is read back and passed, with LTGRAY, to the tab activity's
                // last-speaker display.
                String name = (String) username.getText();
                if(ElvirixTabActivity.getInstance() != null)
                    ElvirixTabActivity.getInstance().setLastSpeaker(name, Color.LTGRAY);

                // Non-EasyTalk brands give this row an LTGRAY background with black text; EasyTalk
                // brands get only the bold font.
                username.setTypeface(null, Typeface.BOLD);
                //explicit colours only for non-EasyTalk brands
                if (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {

                    view.setBackgroundColor(Color.LTGRAY);
                    username.setTextColor(Color.BLACK);
                    status.setTextColor(Color.BLACK);
                }
            }else {
                //Font Settings
                username.setTypeface(null, Typeface.NORMAL);
                // Other rows keep normal weight, and on non-EasyTalk brands their text is grey.
                if (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) &&
                        !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {
                    username.setTextColor(Color.LTGRAY);
                    status.setTextColor(Color.LTGRAY);
                }
            }
        }

        return view;
    }

    public void notifyDataSetChanged() {
        // reload the clients, or clear the list if no service is available
        if (pttService != null && pttService.getClientListController() != null) {
            // Uses the same group-or-all choice as the constructor; super is called after the
            // reload, so the ListView redraws from the fresh data.
            if (pttService.getCurrentGroup() != null) {
                data = pttService.getClientListController()
                        .getAllClients(pttService.getCurrentGroup().getGroupId(),false);
            }
            else {
                data = pttService.getClientListController().getAllClients(false);
            }
        } else {
            data.clear();
        }
        super.notifyDataSetChanged();
    }
}
