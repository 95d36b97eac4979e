/*
 * Checks that the activity opened by the launcher intent shows the install instructions string in
 * its help text view.
 */
package com.tellerio.protonclockwidget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {

	@Test
	public void launcherOpensTheHelpText() throws Exception {
		Activity activity = HomeScreen.openLauncher();

		TextView help = activity.findViewById(R.id.textViewHelp);
		assertEquals(activity.getString(R.string.howto_install), help.getText().toString());
	}
}
