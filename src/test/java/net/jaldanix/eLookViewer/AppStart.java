/*
 * Starts the app's launcher activity under Robolectric and prints its view tree. start looks up
 * the manifest's launch intent, loads the activity class by its name and drives it through setup.
 * It then prints the content view and the intent the activity started, if any. main runs the test
 * through JUnitCore, so failures print their traces and the exit code is 0 or 1.
 */
package net.jaldanix.eLookViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (Android's host here is Robolectric): `mvn -q test-compile exec:java` starts the manifest's
 * launcher activity and prints its screen, and the activity it forwarded to, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen is laid out before it is printed.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen " + launcher.getName());
		print(activity.findViewById(android.R.id.content), "  ");
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("Forwarded to " + next.getComponent().getClassName());
		}
	}

	private static void print(View view, String indent) {
		// Each line is the indent, the simple class name, then the id and the text when present;
		// children are indented two spaces deeper.
		String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
