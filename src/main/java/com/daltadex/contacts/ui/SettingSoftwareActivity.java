/*
 * Shows two checkboxes backed by the "setting" shared preferences keys machineOpen and
 * hiddenContact. A stored "0" means checked and "1" means unchecked; a missing key shows
 * unchecked. Each toggle is written at once with commit.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

public class SettingSoftwareActivity extends Activity implements OnCheckedChangeListener{
	
	private CheckBox settingSoftwareMachineOpenSel;
	 
	private CheckBox settingSoftwareHiddenContactSel;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_software);
 
        initializeLayout();
    }
    
    private void initializeLayout(){
    	settingSoftwareMachineOpenSel = (CheckBox)findViewById(R.id.setting_software_machine_open_sel);
    	settingSoftwareMachineOpenSel.setOnCheckedChangeListener(this);
    	// The listener is attached before setChecked, so restoring a checked box fires
    	// onCheckedChanged and writes "0" again. A missing key reads as "", which is not "0", so
    	// the box stays unchecked and nothing is written until the user toggles it.
    	if("0".equals(getSharedPreferences("setting",Context.MODE_WORLD_READABLE).getString("machineOpen", ""))){
    		settingSoftwareMachineOpenSel.setChecked(true);
    	}
    	
    	settingSoftwareHiddenContactSel = (CheckBox)findViewById(R.id.setting_software_hidden_contact_sel);
    	settingSoftwareHiddenContactSel.setOnCheckedChangeListener(this);
    	if("0".equals(getSharedPreferences("setting",Context.MODE_WORLD_READABLE).getString("hiddenContact", ""))){
    		settingSoftwareHiddenContactSel.setChecked(true);
    	}
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes share this listener; the view id picks which key to write.
		switch(buttonView.getId()){
		case R.id.setting_software_machine_open_sel:
			if(isChecked){
				// commit writes synchronously on the main thread before returning.
				getSharedPreferences("setting",Context.MODE_WORLD_READABLE).edit().putString("machineOpen","0").commit();
			}else{
				getSharedPreferences("setting",Context.MODE_WORLD_READABLE).edit().putString("machineOpen","1").commit();
			}
			break;
		case R.id.setting_software_hidden_contact_sel:
			if(isChecked){
				getSharedPreferences("setting",Context.MODE_WORLD_READABLE).edit().putString("hiddenContact","0").commit();
			}else{
				getSharedPreferences("setting",Context.MODE_WORLD_READABLE).edit().putString("hiddenContact","1").commit();
			}
			break;
		}
	}
}
