/*
 * Runs the welcome screen s10_welcome under Robolectric and checks what it stores and which screen
 * it opens, both at launch and on each of its three buttons. Each test first seeds the state the
 * screen reads at startup: default shared preferences, accounts, Wi-Fi address, active network and
 * launch intent. Only then does it call open, because setup() has already run the screen up to
 * resumed. Results are read back through the credential store built on the same preferences, the
 * tracker's campaign and referrer fields, and the queue of started activities, which clickAndNext
 * drains one intent per click.
 */
package net.jaldanix.eLookViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.InetAddress;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the same default preferences that tests also edit directly through the raw keys
	 * "first" and "verified", so its getters are checked against those edits.
	 */
	private final SharedPreferencesCredentialStore store =
			SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(app));

	/**
	 * setup() drives the activity through create, start and resume, so all launch-time behavior
	 * has happened by the time this returns. The controller is returned so a test can later pause,
	 * resume or rotate the same instance.
	 */
	private ActivityController<s10_welcome> open(Intent intent) {
		return Robolectric.buildActivity(s10_welcome.class, intent).setup();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network at all (null info). Any other value becomes a
		// connected, available network of that ConnectivityManager type, with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private String clickAndNext(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous call. A null result means the click started nothing.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void openShowsButtonsAndStoresAddressAccountAndCampaign() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(new Account("not-an-email", "com.google"));
		shadowOf(accounts).addAccount(new Account("bob@example.com", "com.other"));
		shadowOf(accounts).addAccount(new Account("alice@example.com", "com.google"));

		// The campaign is expected to be the URI path, "/spring", rather than the utm_source value
		// "mail".
		Activity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("elook://app/spring?utm_source=mail"))).get();

		assertEquals("Login", ((android.widget.Button) activity.findViewById(net.jaldanix.eLookViewerM.R.id.butLoginHermesDDS)).getText().toString());
		assertTrue(activity.findViewById(net.jaldanix.eLookViewerM.R.id.butRegisterHermesDDS).isShown());
		assertTrue(activity.findViewById(net.jaldanix.eLookViewerM.R.id.butBypass).isShown());
		assertEquals("127.0.0.5", store.getClientIp());
		assertEquals("alice@example.com", store.getGoogleEmail());
		assertEquals("/spring", EasyTracker.getTracker().campaign);
		// No first=false is stored, so this counts as a first launch and the screen is expected to
		// stay open rather than move on.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void storedAccountIsKeptAndReferrerSet() {
		store.setGoogleEmail("carol@example.com");
		shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.com", "com.google"));
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("elook://app/?referrer=partner")));
		assertEquals("carol@example.com", store.getGoogleEmail());
		assertEquals("partner", EasyTracker.getTracker().referrer);
	}

	@Test
	public void resetClearsTheStoredAccount() {
		// Seeds the state of a returning, verified user. On its own, first=false sends a plain
		// launch straight to MainActivity, as the next test shows. Staying open with first back at
		// true is therefore what shows the reset undid this state.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", false).putBoolean("verified", true).commit();
		store.setGoogleEmail("carol@example.com");
		Activity activity = open(new Intent().putExtra("Action", "Reset")).get();
		assertTrue(store.getFirst());
		assertFalse(store.getVerified());
		assertEquals("", store.getGoogleEmail());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void uniPCCAndReturningUserGoToMainActivity() {
		// A UniPCC launch is expected to pass ServerIP through unchanged, flag UniPCC_Login and
		// finish the welcome screen.
		Activity activity = open(new Intent().putExtra("Action", "UniPCC").putExtra("ServerIP", "127.0.0.1")).get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("127.0.0.1", next.getStringExtra("ServerIP"));
		assertTrue(next.getBooleanExtra("UniPCC_Login", false));
		assertTrue(activity.isFinishing());

		// Preferences persist within one test, so this second launch, with no Action extra, is a
		// returning user.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", false).commit();
		activity = open(new Intent()).get();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginAlertsWithoutNetworkAndOpensLoginOnceOnline() {
		// With no active network, the login click must start nothing and instead show an alert
		// with the network-unavailable title.
		network(-1);
		ActivityController<s10_welcome> controller = open(new Intent());
		assertNull(clickAndNext(controller.get(), net.jaldanix.eLookViewerM.R.id.butLoginHermesDDS));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(net.jaldanix.eLookViewerM.R.string.lblNetworkIsNATitle), shadowOf(alert).getTitle().toString());

		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(s20_login_hermesdds.class.getName(), clickAndNext(controller.get(), net.jaldanix.eLookViewerM.R.id.butLoginHermesDDS));
		// A second click right after a successful one is expected to start nothing. Only after
		// pause and resume does the button open the login screen again.
		assertNull(clickAndNext(controller.get(), net.jaldanix.eLookViewerM.R.id.butLoginHermesDDS));
		controller.pause().resume();
		assertEquals(s20_login_hermesdds.class.getName(), clickAndNext(controller.get(), net.jaldanix.eLookViewerM.R.id.butLoginHermesDDS));
	}

	@Test
	public void registerOpensRegisterWhenVerifiedElseGoogleLogin() {
		// Mobile data counts as online just like Wi-Fi. Without the "verified" key the user is
		// sent to Google login first.
		network(ConnectivityManager.TYPE_MOBILE);
		Activity activity = open(new Intent()).get();
		assertEquals(s30_google_login.class.getName(), clickAndNext(activity, net.jaldanix.eLookViewerM.R.id.butRegisterHermesDDS));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verified", true).commit();
		// A new instance is launched so the screen reads verified=true at startup.
		activity = open(new Intent()).get();
		assertEquals(s50_register_hermesdds.class.getName(), clickAndNext(activity, net.jaldanix.eLookViewerM.R.id.butRegisterHermesDDS));
	}

	@Test
	public void bypassOpensMainActivityAndFinishesLoginScreens() {
		// The login and register screens are built first so they are alive when bypass is pressed.
		// Bypass is expected to finish them along with the welcome screen.
		Activity s20 = Robolectric.buildActivity(s20_login_hermesdds.class).setup().get();
		Activity s50 = Robolectric.buildActivity(s50_register_hermesdds.class).setup().get();
		Activity activity = open(new Intent()).get();
		assertEquals(MainActivity.class.getName(), clickAndNext(activity, net.jaldanix.eLookViewerM.R.id.butBypass));
		assertTrue(activity.isFinishing());
		assertTrue(s20.isFinishing());
		assertTrue(s50.isFinishing());
		// Once bypass has run, a further click is expected to start nothing.
		assertNull(clickAndNext(activity, net.jaldanix.eLookViewerM.R.id.butBypass));
	}

	@Test
	public void firstRotationDecidesTheOrientation() {
		ActivityController<s10_welcome> controller = open(new Intent());
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The first change, to landscape, is expected to lock the requested orientation to
		// landscape.
		controller.configurationChange(config);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		config = new Configuration(config);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		// A later change to portrait leaves that lock in place, so only the first rotation decides
		// the orientation.
		controller.configurationChange(config);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
	}
}
