/*
 * Shows the help layout full-window, with the title bar removed before setContentView as
 * requestWindowFeature requires.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 帮助页面
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
	}
}
