/*
 * Shows the dummy_layout screen as a plain activity that holds no state or logic of its own.
 */
package com.tellerio.protonclockwidget;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_layout);
	}
}
