/*
 * An activity that only shows the test layout and keeps no state.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.os.Bundle;

public class test extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
	}
}
