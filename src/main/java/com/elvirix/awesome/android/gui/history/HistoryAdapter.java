/*
 * Renders the direct-call history held by the service's call controller. The vector is fetched
 * anew on each notifyDataSetChanged, and emptied when no service or controller is available. Each
 * row is inflated fresh: calls the local client originated get an outgoing icon, sessions get a
 * missed or incoming icon, and other calls show the originator's status image with a play button
 * that replays or stops the recording. The row text is the formatted time plus the recipients, and
 * tapping the alias starts a session.
 */
package com.elvirix.awesome.android.gui.history;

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
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.chat.MessageUtils;

import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

public class HistoryAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Applied to the alias line through TextView.setTextSize, whose unit is scaled pixels.
	 */
	private final int textSize = 20;
	private int currentCallNumber = 0;
	private Vector<IncomingCallData> data = new Vector<IncomingCallData>();
	private PTTService pttService = null;
	private Context mContext = null;

	public HistoryAdapter(Context context, PTTService pttService) {
		super();
		this.pttService = pttService;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// Data is replaced only in notifyDataSetChanged, so the count stays as it was until that
		// runs.
		return (data == null) ? 0 :data.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
		return (data != null && position < data.size()) ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored and a new row is inflated on every call, so nothing from a
		// previously drawn row carries over.
		View v = vi.inflate(R.layout.history_item, null);
		
		// An out-of-range position or a null entry yields an empty row.
		if (data == null || position >= data.size())
			return v;
		
		final IncomingCallData call = data.get(position);
		if (call == null)
			return v;
		
		TextView title = (TextView) v.findViewById(R.id.callstatus);
		TextView subtitle = (TextView) v.findViewById(R.id.calltitle);
		ImageView statusImage = (ImageView) v.findViewById(R.id.statusIcon);
		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
		// The status widgets start hidden and are shown again only in the status branch below.
		if(avatar != null) avatar.setVisibility(View.GONE);
		ImageView statusFrame = (ImageView) v.findViewById(R.id.statusFrame);
		if(statusFrame != null) statusFrame.setVisibility(View.INVISIBLE);
		ImageView statusIconBg = (ImageView) v.findViewById(R.id.statusIconBg);
		if(statusIconBg != null) statusIconBg.setVisibility(View.INVISIBLE);
		
		ImageView playButton = (ImageView) v.findViewById(R.id.playbutton);
		playButton.setVisibility(View.INVISIBLE);
		
		String text = MessageUtils.getFormattedDate(call.getTime());
		
		// The outgoing check compares the local client's descriptor with the originator using
		// equals; when the local descriptor is missing, the row falls through to the session or
		// status branch.
		if(PTTService.getInstance().getClient().getClientDescriptor() != null && PTTService.getInstance().getClient().getClientDescriptor().equals(call.getOriginator())) {
			Drawable d = mContext.getResources().getDrawable(R.drawable.out);
			if (statusImage != null)
				statusImage.setImageDrawable(d);
		} else if(call.isSession()) {
			Drawable d = null;
			if(call.isMissed()) {
				d = mContext.getResources().getDrawable(R.drawable.missed);
			} else {
				d = mContext.getResources().getDrawable(R.drawable.in);
			}
			if (statusImage != null)
				statusImage.setImageDrawable(d);
		} else {
			// The originator's stored status is the fallback; the live status from the client list
			// replaces it when that lookup succeeds, and any failure there is ignored.
			int statusId = call.getOriginator().currentStatusId;
			try {
				statusId = pttService.getClientListController().getClientData(call.getOriginator().userId).getStatusId();
			} catch (Exception e) {
				
			}
			
			StatusDescriptor g = StatusDescriptor.STATUS_UNKNOWN;
			if (pttService != null)
				g = pttService.getStatusDescriptor(statusId);
			
			((AndroidPTTClient) pttService.getClient()).buildStatusImage(v, pttService, g, call.getOriginator().username);
			if(avatar != null) avatar.setVisibility(View.VISIBLE);
			if(statusFrame != null) statusFrame.setVisibility(View.VISIBLE);
			if(statusIconBg != null) statusIconBg.setVisibility(View.VISIBLE);
			// A call that is already playing shows the speaker icon; otherwise the layout's own
			// image stays.
			if(call.isPlaying()) {
				playButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.speaker));
			}
			
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The click reads isPlaying again, so it stops a call that started after
						// the row was drawn and replays one that has since finished.
						if(call.isPlaying()) {
							Log.d(TAG, "call is active " + call.getId());
							call.stopPlayback();
						} else {
							call.replayCall();
							Log.d(TAG, "call is inactive " + call.getId());
						}
					} catch (Exception e) {
						Log.e(TAG, "could not replay call", e);
						return;
					}				 
				}
			});
		}

		String recipients = call.getRecipients();
		text += " " + recipients;
		
		if (title != null)
			title.setText(text);
		
		if (subtitle != null) {
			if (call.getOriginator().alias != null)
				subtitle.setText(call.getOriginator().alias);
			
			subtitle.setTextSize(textSize);
		}
		// A session is restarted with its recipients' ids; for a single call, the new session
		// pairs the originator with the local user, i.e. {originator id, own id}.
		subtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (call.isSession()) {
					PTTService.getInstance().startSession(call.getRecipientsIDs());
				} else {
					int[] callers = new int[] {call.getOriginator().userId, pttService.getClient().getUserId()};
					PTTService.getInstance().startSession(callers);
				}
					
			}
		});
		return v;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads the vector from the call controller before the list redraws; without a service
		// or controller, the current vector is cleared instead, giving an empty list.
		if (pttService != null && pttService.getCallController() != null)
			data = pttService.getCallController().getDirectCallHistory().getAll();
		else data.clear();
		
		super.notifyDataSetChanged();
	}
}
