/*
 * Starts the SDK when the main screen is created, by casting the application to SDKInterface and
 * calling InitSDK.
 */
package net.jaldanix.eLookViewer;

import android.app.Activity;
import android.os.Bundle;

import net.jaldanix.SDK.SDKInterface;

/**
 * The viewer's main screen; it starts the SDK.
 */
public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SDKInterface) getApplication()).InitSDK();
	}
}
