/*
 * Welcome screen that either sends the user straight to MainActivity or shows three buttons:
 * login, register and bypass. onCreate reads the "Action" extra. "Reset" clears the stored account
 * info, "UniPCC" forwards the incoming extras, and a stored earlier login also skips the screen.
 * It records the device IP and a Google account name in the shared credential store. Before it
 * leaves, it closes the login and register screens through their static activity handles. Clicks
 * go through one listener that checks the network first and then blocks repeat clicks until
 * onResume.
 */
package net.jaldanix.eLookViewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import net.jaldanix.eLookViewerM.R;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.conn.util.InetAddressUtils;

public class s10_welcome extends Activity {
	/**
	 * Static handle to the current instance, set in onCreate and cleared in onDestroy.
	 */
	public static Activity g_s10_activity;
	Context mContext;
	private Button m_butLoginHermesDDS;
	private Button m_butRegisterHermesDDS;
	private Button m_butBypass;
	/**
	 * Stays unspecified until the first configuration change; onConfigurationChanged then fixes it
	 * to landscape or portrait.
	 */
	private int m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private SharedPreferences prefs;
	private String m_strGoogleAccount = "";
	private String m_strAction = "";
	/**
	 * Read once in onCreate; it decides whether the register button opens registration directly or
	 * the Google login screen first.
	 */
	private boolean m_bVerified = false;
	/**
	 * Holds "na", "WiFi" or "3G" as last set by checkNetwork; the buttons and the repeat-click
	 * guard read it right after a check.
	 */
	private String	m_strNetworkType = "na";	 
	
	// 避免Button Event連續觸發問題
	private boolean isButtonPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s10_welcome);
		Log.i("s10_welcome", "onCreate()");
		
		g_s10_activity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getSystemAddress fetches the store again from the same prefs, so both calls read the
		// same stored values.
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
			
		Bundle  m_bundle = this.getIntent().getExtras();	//取的s10_welcome的參數資料
		if(m_bundle != null)
		{
			m_strAction = m_bundle.getString("Action","");
		}
		// 強制使用者回到登入畫面後, 先清掉原有登入資料
		if (m_bundle != null && m_strAction.equals("Reset")) {
			credentialStore.clearAccountInfo();
		}
		
		Intent launchIntent=getIntent();
		Uri uri=launchIntent.getData();
		// The context is set before the tracker calls below use it. A utm_source parameter takes
		// precedence: the campaign is set to the URI path and any referrer parameter is then
		// ignored.
		EasyTracker.getInstance().setContext(this);
		if (null!=uri) {			
			if(null!=uri.getQueryParameter("utm_source")){
				EasyTracker.getTracker().setCampaign(uri.getPath());
			}else if(null!=uri.getQueryParameter("referrer")){
				EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
			}
		}
		
		// Runs before any redirect, so the client IP is stored even when this screen closes at
		// once.
		getSystemAddress();
		// 從UniPCC來的
		if (m_bundle!=null && m_strAction.equalsIgnoreCase("UniPCC")) {
			Intent intent = new Intent(this, MainActivity.class);
			// The caller's extras are reused as they are, with UniPCC_Login added. CLEAR_TOP
			// reuses an existing MainActivity in the task instead of stacking a new one.
			m_bundle.putBoolean("UniPCC_Login", true);
			intent.putExtras(m_bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.i("s10_welcome", "Open form UniPCC");
			startActivity(intent);
			// finish() does not return early, so onCreate still wires the buttons and looks up the
			// account below.
			this.finish();
			
			if(s20_login_hermesdds.s20_activity!=null)
				s20_login_hermesdds.s20_activity.finish();
			if(s50_register_hermesdds.s50_activity!=null)
				s50_register_hermesdds.s50_activity.finish();
		} else if (!credentialStore.getFirst()) {	// 曾經登入過
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
			if(s20_login_hermesdds.s20_activity!=null)
				s20_login_hermesdds.s20_activity.finish();
			if(s50_register_hermesdds.s50_activity!=null)
				s50_register_hermesdds.s50_activity.finish();
		}
		
		m_butLoginHermesDDS = (Button)findViewById(R.id.butLoginHermesDDS);
		m_butLoginHermesDDS.setOnClickListener(ButtonClickListener);
		
		m_butRegisterHermesDDS = (Button)findViewById(R.id.butRegisterHermesDDS);
		m_butRegisterHermesDDS.setOnClickListener(ButtonClickListener);
		
		m_butBypass = (Button)findViewById(R.id.butBypass);
		m_butBypass.setOnClickListener(ButtonClickListener);
		
		mContext = getApplicationContext();
		
		m_strGoogleAccount = credentialStore.getGoogleEmail();
		m_bVerified = credentialStore.getVerified();
		
		Log.i("s10_welcome", "m_strGoogleAccount="+m_strGoogleAccount);
		Log.i("s10_welcome", "m_bVerified="+m_bVerified);
		
		// Only fills the name when the store has none, taking the first account whose name is an
		// email address and whose type is com.google.
		if (m_strGoogleAccount.equals("")) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;

			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()
					&& account.type.equals("com.google")) {
					m_strGoogleAccount = account.name;
					break;
				}
			}
		}
		// Written back even when no matching account was found, leaving the empty string in the
		// store.
		credentialStore.setGoogleEmail(m_strGoogleAccount);	
		
		Log.i("s10_welcome", "m_strGoogleAccount="+m_strGoogleAccount);
		
        // 允許在主執行緒進行網路操作
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);   
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();     
		//reset
		isButtonPressed = false;
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
    public void onStop(){
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
    }

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (g_s10_activity == this) g_s10_activity = null;
		Log.i("s10_welcome", "onDestroy");
	}
	// 按下Back鍵時結束程式
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only a screen opened with "Reset" marks the back press and logout in Common before
			// the process ends.
			if((m_strAction!=null)&&(m_strAction.equals("Reset")))
			{
				Common.isBACKPressed = true;
				Common.m_bUserLogout = true;
			}
			
			if(s20_login_hermesdds.s20_activity!=null)
				s20_login_hermesdds.s20_activity.finish();
			if(s50_register_hermesdds.s50_activity!=null)
				s50_register_hermesdds.s50_activity.finish();
			
			// Back ends the whole process instead of returning to an earlier screen; other keys
			// fall through to the default handling.
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A set flag swallows every click, including on other buttons, until onResume clears
			// it when the user returns.
			if(!isButtonPressed){
				if (v == m_butLoginHermesDDS) {
					checkNetwork();
					// With no connected network only the alert is shown and no screen opens.
					if (m_strNetworkType.equals("na")) {
						new AlertDialog.Builder(s10_welcome.this)
							.setTitle(getString(R.string.lblNetworkIsNATitle))
							.setMessage(getString(R.string.lblNetworkIsNAMessage))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					} else {
						Intent intent = new Intent();
				    	intent.setClass(s10_welcome.this, s20_login_hermesdds.class); 					
				    	startActivity(intent);
					}
				}
				else if (v == m_butRegisterHermesDDS) {
					checkNetwork();
					if (m_strNetworkType.equals("na")) {
						new AlertDialog.Builder(s10_welcome.this)
							.setTitle(getString(R.string.lblNetworkIsNATitle))
							.setMessage(getString(R.string.lblNetworkIsNAMessage))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					} else {
						// Verified users go straight to registration, others sign in with Google
						// first.
						if (m_bVerified) {
							dispatchAccount(m_strGoogleAccount);
						} else {
							startActivity(new Intent(s10_welcome.this, s30_google_login.class));
						}
					}
				}
				else if (v == m_butBypass ) {
					// Bypass skips the network check and closes this and the login/register
					// screens after opening MainActivity.
					Intent intent = new Intent();
					intent.setClass(s10_welcome.this, MainActivity.class);
					startActivity(intent);
					
					if(s20_login_hermesdds.s20_activity!=null)
						s20_login_hermesdds.s20_activity.finish();
					
					if(s50_register_hermesdds.s50_activity!=null)
						s50_register_hermesdds.s50_activity.finish();
					
					finish();
				}
				// Set after a click that opens another screen; the no-network dialog leaves the
				// buttons active. Further clicks are ignored until onResume.
				isButtonPressed = v == m_butBypass || !m_strNetworkType.equals("na");
			}
		}
	};
	
    private void dispatchAccount(String mail) {
    	Intent intent = new Intent();
    	intent.setClass(s10_welcome.this, s50_register_hermesdds.class); 					
    	startActivity(intent);
	}
    
    /**
     * Only an active network that is connected counts. Wi-Fi gives "WiFi", any other type gives
     * "3G", and a null or disconnected network gives "na".
     */
    private void checkNetwork() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// Fetch network data
    	NetworkInfo networkInfo = cm.getActiveNetworkInfo(); //Return a summary of the state of the current default network
    	if ((networkInfo != null) && (networkInfo.isConnected())) {
    		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    			m_strNetworkType = "WiFi";
    		} else {
    			m_strNetworkType = "3G";
    		}
    	} else {
    		m_strNetworkType = "na";
    	}
    }
    
    private void getSystemAddress() {
        // get phone ip address
        WifiManager wifiManage=(WifiManager) this.getSystemService(Context.WIFI_SERVICE);  
        WifiInfo wifiinfo= wifiManage.getConnectionInfo();
        SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
        
        int address=wifiinfo.getIpAddress();
        if (address!=0) {
            credentialStore.setclientIp(Formatter.formatIpAddress(address));
        } else {
        	try {
        		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        		    NetworkInterface intface = en.nextElement();
        		    for (Enumeration<InetAddress> enumIpAddr = intface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
        		        InetAddress inetAddress = enumIpAddr.nextElement();
        		        if (!inetAddress.isLoopbackAddress()) {
        		            String ipAddress = inetAddress.getHostAddress();
        		            // Each non-loopback IPv4 address found overwrites the previous one, so
        		            // the last one listed wins. If none is found, the stored value is left
        		            // unchanged.
        		            if(InetAddressUtils.isIPv4Address(ipAddress)) {
        		            	credentialStore.setclientIp(inetAddress.getHostAddress());
        		            }
        		        }
        		    }
        		}
        	}catch( SocketException ex ){
       		    Log.e("", ex.toString());
       		}
        }
        // Logs whatever the store now holds, which may be a value from an earlier run.
        Log.d("local ip address:", credentialStore.getClientIp());
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The lock is decided once, on the first configuration change, and reapplied on every
		// later one. It stays unspecified if the orientation is neither landscape nor portrait.
		if (m_nOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			// For example, a first change while in landscape locks landscape, and every later
			// change reapplies that lock.
			if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		this.setRequestedOrientation(m_nOrientation);
	}
}
