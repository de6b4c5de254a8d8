/*
 * Drives SDKInterface end to end under Robolectric against a separate UniServer process. The class
 * starts that process once and reads its log file to see what it received. Each test gets the
 * application as the SDK, with faked Wi-Fi data and a fresh InitSDK, and ClearSDK runs after each
 * test so the relay port is free for the next one. Helpers log in, start two play views and
 * measure frame rates through CheckFPS.
 */
package net.jaldanix.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The SDK as the app calls it, against the stand-in server (java stubs/UniServer.java, defaults). */
@RunWith(RobolectricTestRunner.class)
public class SDKInterfaceTest {
	private static final File LOG = new File("target/uniserver.log");
	private static Process server;
	private SDKInterface sdk;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the single source file with the same JVM's java launcher, sending output and errors
		// into LOG. The loop waits up to 300 x 100 ms for the server's ready line.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UniServer.java")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		for (int i = 0; i < 300 && !serverLog().contains("UniServer:"); i++) {
			Thread.sleep(100);
		}
		assertTrue(serverLog(), serverLog().contains("UniServer:"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor(10, TimeUnit.SECONDS);
	}

	private static String serverLog() throws Exception {
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
	}

	private static void awaitLog(String line) throws Exception {
		// Polls for up to 50 x 100 ms, since the server may write the line after the SDK call has
		// returned.
		for (int i = 0; i < 50 && !serverLog().contains(line); i++) {
			Thread.sleep(100);
		}
		assertTrue(line, serverLog().contains(line));
	}

	@Before
	public void init() throws Exception {
		sdk = (SDKInterface) RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) sdk.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		// The DhcpInfo and connection info are set before InitSDK so that the SDK reads them.
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		sdk.InitSDK();
	}

	@After
	public void clear() {
		// Frees port 6011 and the SDK's other resources so the next test's InitSDK can start
		// afresh.
		sdk.ClearSDK();
	}

	private void login() {
		assertEquals(0, sdk.LoginViaIP("127.0.0.1", 8000, "admin", "admin"));
		// Play needs m_DeviceDetailArray filled, so the device list is loaded right after the
		// login.
		sdk.LoadDeviceList();
	}

	private static void assertPasswordHashNotLogged() {
		// Scans every message Robolectric captured from android.util.Log for the MD5 string that
		// md5AndLog expects for "admin", the password these tests log in with.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("21232f297a57a5a743894a0e4a801fc3"));
		}
	}

	private PlayView view(int i) {
		return (PlayView) sdk.m_PlayViewArray.get(i);
	}

	/** Two play views after a login, playing the server's devices 0 and 1. */
	private SurfaceView[] playTwoViews() {
		login();
		SurfaceView[] surfaces = {new SurfaceView(sdk), new SurfaceView(sdk)};
		for (int i = 0; i < surfaces.length; i++) {
			sdk.SetPlayView(surfaces[i]);
			sdk.Play(i, i);
		}
		return surfaces;
	}

	/** Lets the decoders settle, then counts each view's frames over the window. */
	private void measureFPS(long settleMs, long windowMs) throws InterruptedException {
		// The first CheckFPS resets each view's count, so the second gives frames per second over
		// windowMs alone.
		Thread.sleep(settleMs);
		sdk.CheckFPS();
		Thread.sleep(windowMs);
		sdk.CheckFPS();
	}

	@Test
	public void initStartsTheRelayAndClearFreesIt() throws Exception {
		assertTrue(new File(sdk.getExternalCacheDir(), "HermesProxy.xml").exists());
		// Connecting throws unless something listens on 6011.
		new Socket("127.0.0.1", 6011).close();
		assertNotNull(sdk.m_pTask);
		assertNotNull(sdk.m_pMedia);
		assertEquals(3, sdk.m_mapPort.size());
		sdk.ClearSDK();
		assertNull(sdk.m_pTask);
		// Binding 6011 succeeds only if ClearSDK released the port.
		new ServerSocket(6011, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void loginViaIP() {
		assertEquals(0, sdk.LoginViaIP("127.0.0.1", 8000, "admin", "admin"));
		assertEquals(32, sdk.GetSessionID().length());
		assertEquals("UniServer NVR", sdk.m_InfoSvr_Name);
		assertEquals("1.3.6.1.4.1.0", sdk.m_InfoSvr_OID);
		assertEquals("1.0.0", sdk.m_InfoSvr_Ver);
		// A wrong password and port 9, where UniServer doesn't listen, both give -1.
		assertEquals(-1, sdk.LoginViaIP("127.0.0.1", 8000, "admin", "wrong"));
		assertEquals(-1, sdk.LoginViaIP("127.0.0.1", 9, "admin", "admin"));
		assertPasswordHashNotLogged();
	}

	@Test
	public void loginViaHermes() throws Exception {
		assertEquals(0, sdk.LoginViaHermes("HERMES", "HM0001", "hermes", "owner", "phone", "admin", "admin", "6011"));
		assertEquals("UniServer NVR", sdk.m_InfoSvr_Name);
		awaitLog("Login user=admin via Hermes: OK");
		sdk.LoadDeviceList();
		assertEquals(2, sdk.m_DeviceDetailArray.size());
		assertEquals(-1, sdk.LoginViaHermes("HERMES", "HM0001", "wrong", "owner", "phone", "admin", "admin", "6011"));
		assertPasswordHashNotLogged();

		// the default port is taken when the SDK starts: the relay starts on the port the login names
		sdk.ClearSDK();
		try (ServerSocket taken = new ServerSocket()) {
			// Reuse lets the bind succeed while earlier connections on 6011 linger in TIME_WAIT.
			taken.setReuseAddress(true);
			taken.bind(new InetSocketAddress("127.0.0.1", 6011));
			sdk.InitSDK();
			assertEquals(0, sdk.LoginViaHermes("HERMES", "HM0001", "hermes", "owner", "phone", "admin", "admin", "6012"));
		}
	}

	@Test
	public void loadDeviceList() {
		login();
		assertEquals(2, sdk.m_DeviceDetailArray.size());
		DeviceDetailInfo second = (DeviceDetailInfo) sdk.m_DeviceDetailArray.get(1);
		assertEquals("2", second.ID);
		assertEquals("Parking", second.Name);
	}

	@Test
	public void loadIOListAndSetDO() {
		login();
		sdk.LoadIOList();
		sdk.LoadIOList();
		assertEquals(2, sdk.do_list.size());
		assertEquals(2, sdk.di_list.size());
		assertEquals("Window", sdk.di_list.get(1).Name);
		DO_entity light = sdk.do_list.get(0);
		assertFalse(light.State);
		sdk.SetDO(light, true);
		sdk.LoadIOList();
		assertTrue(sdk.do_list.get(0).State);
		assertFalse(sdk.do_list.get(1).State);
		sdk.SetDO(light, false);
	}

	@Test
	public void ptzGoesToTheFocusedViewsDevice() throws Exception {
		// FocesView returns 0 when it focuses the second view, so the PTZ log must name that
		// view's device, ID 2.
		assertEquals(0, sdk.FocesView(playTwoViews()[1]));
		sdk.DoPTZ("15", "Left");
		awaitLog("PTZ user=admin: OK device=2 action=Left degree=15");

		// another login of the same user: the SDK's session is no longer valid
		sdk.m_pTask.Submit("127.0.0.1", new ComposeProtocol().Login("admin", sdk.EncodeMD5("admin")), 8000);
		sdk.DoPTZ("15", "Right");
		awaitLog("PTZ user=admin: refused: wrong session");
	}

	@Test
	public void liveViewsCountOnlyTheirOwnFrames() throws Exception {
		playTwoViews();
		measureFPS(0, 1000);
		assertTrue(view(0).m_nFPS > 0);
		assertTrue(view(1).m_nFPS > 0);

		view(1).PauseVideo();
		// The 200 ms let frames decoded before the pause drain before counting starts.
		measureFPS(200, 1000);
		assertTrue(view(0).m_nFPS > 0);
		assertEquals(0, view(1).m_nFPS);
	}

	@Test
	public void singleAndMultiViewMode() throws Exception {
		SurfaceView[] views = playTwoViews();
		SurfaceView a = views[0], b = views[1], full = new SurfaceView(sdk);
		sdk.SetFullSurfaceView(full);
		// 0 means the switch succeeded; both multi-view surfaces are then hidden and the full
		// surface is shown.
		assertEquals(0, sdk.SetSingleViewMode(b));
		assertEquals(View.GONE, a.getVisibility());
		assertEquals(View.GONE, b.getVisibility());
		assertEquals(View.VISIBLE, full.getVisibility());
		assertTrue(view(1).m_bFullScreen);
		assertEquals(view(1), sdk.m_pFullScreen.m_pSourcePlayView);
		sdk.SetSingleViewDecodeStatus(false);
		sdk.SetMultiViewDecodeStatus(true);
		// With the single view's decoding off and the other view hidden, view 0 must count no
		// frames and view 1 at most about one a second.
		measureFPS(1200, 2000);
		assertEquals(0, view(0).m_nFPS);
		assertTrue(view(1).m_nFPS <= 1);

		sdk.SetMultiViewMode();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, a.getVisibility());
		assertFalse(view(1).m_bFullScreen);
		measureFPS(1200, 1000);
		// Back in multi-view mode, both views must reach at least 5 fps once 1200 ms have let them
		// settle.
		assertTrue(view(0).m_nFPS >= 5);
		assertTrue(view(1).m_nFPS >= 5);
	}

	@Test
	public void searchFindsTheServerOnce() throws Exception {
		sdk.StartSearchServer(9300);
		assertEquals(1, sdk.m_ServerInfoArray.size());
		ServerInfo found = (ServerInfo) sdk.m_ServerInfoArray.get(0);
		assertEquals("127.0.0.1", found.IP);
		assertEquals("8000", found.Port);
		assertEquals("UniServer", found.Name);
		// A second search over all ports still leaves one entry, so duplicates are filtered.
		sdk.StartSearchServer(sdk.nSrch_ALL);
		assertEquals(1, sdk.m_ServerInfoArray.size());

		sdk.m_ServerInfoArray.clear();
		// Nothing answers on 9527, so the list emptied above stays empty.
		sdk.StartSearchServer(9527);
		assertEquals(0, sdk.m_ServerInfoArray.size());

		// The search runs on its own thread so StopSearchServer can be called from this one after
		// 300 ms; the whole run must end well under 1500 ms.
		Thread search = new Thread(() -> sdk.StartSearchServer(sdk.nSrch_ALL));
		long start = System.currentTimeMillis();
		search.start();
		Thread.sleep(300);
		sdk.StopSearchServer();
		search.join();
		assertTrue(System.currentTimeMillis() - start < 1500);
	}

	@Test
	public void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) sdk.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf((TelephonyManager) sdk.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
		String[] expected = {"WiFi", "ETHERNET", "3G"};
		int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE};
		for (int i = 0; i < types.length; i++) {
			// Each active network type must map to the SDK's text for it; a null active network
			// gives "na".
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			sdk.checkNetwork();
			assertEquals(expected[i], sdk.m_strNetworkType);
		}
		assertEquals("Carrier", sdk.m_strCarrierName);
		shadowOf(cm).setActiveNetworkInfo(null);
		sdk.checkNetwork();
		assertEquals("na", sdk.m_strNetworkType);
	}

	@Test
	public void md5AndLog() throws Exception {
		assertEquals("21232f297a57a5a743894a0e4a801fc3", sdk.EncodeMD5("admin"));
		// appendLog writes to sdcard/eLookViewerLog.file under the working directory; the file and
		// directory are removed afterwards.
		File dir = new File("sdcard");
		dir.mkdirs();
		try {
			sdk.appendLog("camera lost");
			String log = new String(Files.readAllBytes(new File(dir, "eLookViewerLog.file").toPath()), "UTF-8");
			// The line must be a bracketed stamp, the message, then one line break of any kind.
			assertTrue(log, log.matches("(?s)\\[.+\\] camera lost\\R"));
		} finally {
			new File(dir, "eLookViewerLog.file").delete();
			dir.delete();
		}
	}
}
