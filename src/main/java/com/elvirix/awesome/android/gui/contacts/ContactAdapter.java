/*
 * Shows a list of contacts, one row per ClientData held in a vector that setData fills while
 * dropping null entries. getView builds each row from that data plus the PTTService: status text
 * and image, selection checkbox and alias. The row of the user that ContactListActivity reports as
 * last speaker is drawn bold, and its alias is passed to ElvirixTabActivity. Row background and
 * text colours change only for client types outside the four EASYTALK brands.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

public class ContactAdapter extends BaseAdapter {
	
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Holds only non-null entries, and list positions index straight into it; replaced wholesale
	 * by setData.
	 */
	private Vector<ClientData> data = new Vector<ClientData>();
	
	private PTTService pttService = null;
	private Context mContext = null;
	
	public ContactAdapter(Context context, PTTService service) {
		mContext = context;
		pttService = service;
	}
	
	/**
	 * Clears and refills the vector but does not call notifyDataSetChanged, so the caller must
	 * refresh the view afterwards, as ContactListActivity does through rebuildUserList. A null
	 * entry is skipped and logged together with the whole incoming vector.
	 */
	public void setData(Vector<ClientData> someData) {
		data.clear();
		for(ClientData client : someData) {
			if(client != null) {
				data.add(client);
			} else {
				Log.d(TAG, "search result contains null " + someData);
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever setData replaces the contents.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is never reused, so no state from an
		// earlier row carries over.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.contactlist_item, null);
		
		// A position past the current size, for example after the data shrank between layout
		// passes, yields a null view.
		if(data == null || position >= data.size()) {
			return null;
		}
		final ClientData client = data.get(position);
		TextView statusView = (TextView)rowView.findViewById(R.id.statusfield);
		final int clientStatusId = client.getStatusId();
		// Shown when there is no service to resolve the status id.
		StatusDescriptor clientStatus = StatusDescriptor.STATUS_UNKNOWN;
		
		// With a service, the status id is resolved to a descriptor, and the checkbox mirrors
		// whether the user id is in the client list controller's selection.
		if(pttService != null) {
			clientStatus = pttService.getStatusDescriptor(clientStatusId);
			((CheckBox)rowView.findViewById(R.id.checkbox)).setChecked(pttService.getClientListController().containedInSelection(client.getUserId()));
		}
		
		statusView.setText(clientStatus.name);
		
		((AndroidPTTClient)pttService.getClient()).buildStatusImage(rowView, pttService, clientStatus, client.getUsername());

		TextView username = (TextView)rowView.findViewById(R.id.username);
		if(username != null) {
			username.setText(client.getAlias());
			username.setTextSize(20);
			// Last-speaker row: the alias just set on the view is read back and forwarded to the
			// tab activity with light gray as its colour.
			if(ContactListActivity.getInstance() != null && ContactListActivity.getInstance().isLastSpeaker(client.getUserId())) {

				
				String alias = (String) username.getText();
				if(ElvirixTabActivity.getInstance()!=null){
					ElvirixTabActivity.getInstance().setLastSpeaker(alias,Color.LTGRAY);
				
				}

				
				
				username.setTypeface(null, Typeface.BOLD);
				// Outside the four EASYTALK brands the highlighted row gets a light gray
				// background with black text; for those brands only the bold typeface marks it.
				if(!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)&& !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
						&& !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) && !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {
					rowView.setBackgroundColor(Color.LTGRAY);
					username.setTextColor(Color.BLACK);
					statusView.setTextColor(Color.BLACK);
				}
			} else {
				// Every other row is reset to normal weight and a transparent background, and
				// outside the four brands its text turns light gray.
				username.setTypeface(null, Typeface.NORMAL);
				rowView.setBackgroundColor(Color.TRANSPARENT);
				if(!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)&& !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
						&& !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) && !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {
					username.setTextColor(Color.LTGRAY);
					statusView.setTextColor(Color.LTGRAY);
				}
			}
		}
		return rowView;
	}

}
