/*
 * Stand-in for Tracker of the Google Analytics v2 jar, which no registry serves.
 * It keeps the last campaign and referrer and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	public String campaign;
	public String referrer;

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
