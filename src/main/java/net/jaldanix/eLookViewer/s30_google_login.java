/*
 * Declares an activity with no code of its own, so it behaves as a plain Activity.
 */
package net.jaldanix.eLookViewer;

import android.app.Activity;

public class s30_google_login extends Activity {
}
