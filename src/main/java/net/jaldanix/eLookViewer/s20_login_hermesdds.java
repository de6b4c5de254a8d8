/*
 * Login screen activity whose only code stores the running instance in the static s20_activity
 * when it is created.
 */
package net.jaldanix.eLookViewer;

import android.app.Activity;
import android.os.Bundle;

public class s20_login_hermesdds extends Activity {
	/**
	 * Static handle to the current instance, set in onCreate.
	 */
	public static Activity s20_activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s20_activity = this;
	}
}
