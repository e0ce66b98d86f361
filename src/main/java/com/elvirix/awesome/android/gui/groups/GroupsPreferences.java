/*
 * Shows an edit form for a group's three moderation flags and its mode, prefilled from the
 * launching intent, and on save returns the values with the group id as extras. The mode spinner
 * uses the same mode_array as the group list, so its selected position is the type index. Both
 * buttons finish with RESULT_CANCELED; the static confirmed flag is what distinguishes a save
 * (true) from an abort (false).
 */
package com.elvirix.awesome.android.gui.groups;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

public class GroupsPreferences extends PTTServiceActivity {

	/**
	 * Static, so it outlives the activity and reports the last button pressed until the next
	 * press; it starts false.
	 */
	protected static boolean confirmed = false;

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.groups_prefs);
		setTitle(getResources().getString(R.string.group_prefs_title));
		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.mode_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
	    Intent intent = getIntent();
	    
	    ((CheckBox) findViewById(R.id.voicemoderated)).setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, false));
	    ((CheckBox) findViewById(R.id.textmoderated)).setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, false));
	    ((CheckBox) findViewById(R.id.positionmoderated)).setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, false));
	    // The stored mode is used directly as the spinner position, defaulting to the first entry.
	    spinner.setSelection(intent.getIntExtra(GroupsActivity.INTENT_EXTRA_MODE, 0));
	    
	    View sendbtn = findViewById(R.id.btn_save);
		
		sendbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
            
            	intent.putExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, ((CheckBox) findViewById(R.id.voicemoderated)).isChecked());
            	intent.putExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, ((CheckBox) findViewById(R.id.textmoderated)).isChecked());
            	intent.putExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, ((CheckBox) findViewById(R.id.positionmoderated)).isChecked());
            	intent.putExtra(GroupsActivity.INTENT_EXTRA_MODE, spinner.getSelectedItemPosition());
            	// The group id is echoed from the launching intent, or -1 when it had none, so the
            	// receiver can tell which group the values belong to.
            	intent.putExtra(GroupsActivity.INTENT_EXTRA_GROUPID, getIntent().getIntExtra(GroupsActivity.INTENT_EXTRA_GROUPID, -1));
                
            	setResult(Activity.RESULT_CANCELED, intent);
            	confirmed = true;
            	finish();
            }
        });
		
		View abortbtn = findViewById(R.id.btn_abort);
		
		abortbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
            	setResult(Activity.RESULT_CANCELED,intent);
            	confirmed = false;
            	finish();
            }
        });
	}

	/**
	 * The form needs nothing from the service, so no work is done once the service is available.
	 */
	@Override
	public void onCreateService() {
		
	}
}
