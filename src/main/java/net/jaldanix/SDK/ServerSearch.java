/*
 * Runs one LAN search for recorder servers. UDP_ServerSearch broadcasts a message and gathers the
 * reply texts until WAIT_MS passes or stopSearching is called. ParseSrcResult then parses those
 * texts with a handler and has the SDK filter the server list. m_pSocket is shared with
 * stopSearching and set only while a search runs. InitServerSearch must come before either search
 * method.
 */
package net.jaldanix.SDK;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds recorder servers on the LAN: one UDP broadcast, then the replies that come within WAIT_MS.
 */
public class ServerSearch {
	private static final int WAIT_MS = 800;
	private SDKInterface m_pSDK;
	private volatile DatagramSocket m_pSocket = null;
	private volatile boolean m_bStop = false;

	public void InitServerSearch(SDKInterface sdk) {
		m_pSDK = sdk;
	}

	/**
	 * Sends szMsg from szHostIP to the broadcast address of the WifiManager's DhcpInfo on nPort; the replies,
	 * one after another, or "" when none came.
	 */
	public String UDP_ServerSearch(WifiManager wifiManager, String szHostIP, int nPort, String szMsg) {
		StringBuilder szReplies = new StringBuilder();
		m_bStop = false;
		// Port 0 binds an ephemeral port on the given host address; try-with-resources closes the
		// socket on every path.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(szHostIP, 0))) {
			m_pSocket = socket;
			socket.setBroadcast(true);
			byte[] data = szMsg.getBytes(StandardCharsets.UTF_8);
			InetAddress broadcast = m_pSDK.getBroadcastAddress();
			socket.send(new DatagramPacket(data, data.length, broadcast, nPort));
			long deadline = System.currentTimeMillis() + WAIT_MS;
			byte[] buffer = new byte[8192];
			// left is always above 0 inside the loop, which matters because setSoTimeout(0) would
			// wait without limit. For example, a reply 300 ms in leaves about 500 ms for the next
			// one.
			for (long left; !m_bStop && (left = deadline - System.currentTimeMillis()) > 0;) {
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout((int) left);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				// Replies are joined with no separator; the root that ParseSrcResult wraps around
				// them makes them one document.
				szReplies.append(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// closed by stopSearching, or the host address can't send
			Log.i("ServerSearch", szHostIP + ":" + nPort + " " + e.getMessage());
		} finally {
			m_pSocket = null;
		}
		return szReplies.toString();
	}

	/** Adds the servers of the replies to m_ServerInfoArray, each once. */
	public void ParseSrcResult(DefaultHandler handler, String szReplies) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader("<Replies>" + szReplies + "</Replies>")));
		m_pSDK.FilterServerInfoArray();
	}

	/** Ends the wait for replies at once. */
	public void stopSearching() {
		m_bStop = true;
		// Read once, so the reset to null in finally can't slip in between the check and close.
		// Closing makes a waiting receive throw, which ends the search at once.
		DatagramSocket socket = m_pSocket;
		if (socket != null) {
			socket.close();
		}
	}
}
