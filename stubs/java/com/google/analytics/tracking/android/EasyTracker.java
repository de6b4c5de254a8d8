/*
 * Stand-in for EasyTracker of the Google Analytics v2 jar, which no registry serves.
 * It keeps what it is given and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();
	public Context context;
	public Activity activity;

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** The activity being tracked, null after activityStop. */
	public void activityStart(Activity activity) {
		this.activity = activity;
	}

	public void activityStop(Activity activity) {
		if (this.activity == activity) {
			this.activity = null;
		}
	}
}
