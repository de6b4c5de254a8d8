package net.jaldanix.eLookViewer;

/**
 * State shared by the app's screens.
 */
public class Common {
	/** Back was pressed on the welcome screen opened with Action "Reset". */
	public static boolean isBACKPressed = false;
	/** The user logged out. */
	public static boolean m_bUserLogout = false;
}
