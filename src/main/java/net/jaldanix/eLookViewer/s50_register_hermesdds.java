/*
 * Register screen activity whose only code stores the running instance in the static s50_activity
 * when it is created.
 */
package net.jaldanix.eLookViewer;

import android.app.Activity;
import android.os.Bundle;

public class s50_register_hermesdds extends Activity {
	/**
	 * Static handle to the current instance, set in onCreate.
	 */
	public static Activity s50_activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s50_activity = this;
	}
}
