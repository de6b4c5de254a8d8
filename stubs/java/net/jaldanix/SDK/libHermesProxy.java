/*
 * Replacement for the maker's native library libHermesProxy, which can't be had: a local TCP relay that
 * forwards each connection's bytes, both ways, to the server named in HermesProxy.xml.
 */
package net.jaldanix.SDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.eLookViewer.UniXML;

public class libHermesProxy {
	private ServerSocket m_pServer = null;
	private final List<Socket> m_arrSockets = new ArrayList<Socket>();

	public void CreateLogFolder(String szDir) {
		new File(szDir, "HermesProxyLog").mkdirs();
	}

	/**
	 * Reads szPath + "HermesProxy.xml" and relays szLocalIP:nPort to its server. 0 when listening,
	 * -1 when the file can't be read, -2 when the port can't be bound.
	 */
	public int startHermesProxy(String szPath, String szLogPath, String szLocalIP, int nPort) {
		UniXML xml = new UniXML();
		try {
			if (!xml.loadXML(new String(Files.readAllBytes(new File(szPath + "HermesProxy.xml").toPath()), "UTF-8"))) {
				return -1;
			}
		} catch (IOException e) {
			return -1;
		}
		final String szServerIP = xml.query("ServerIP");
		final int nServerPort = Integer.parseInt(xml.query("ServerPort").trim());
		try {
			final ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(szLocalIP, nPort));
			m_pServer = server;
			new Thread(new Runnable() {
				public void run() {
					while (!server.isClosed()) {
						try {
							Socket client = server.accept();
							Socket upstream;
							try {
								upstream = new Socket(szServerIP, nServerPort);
							} catch (IOException e) {
								client.close();
								continue;
							}
							synchronized (m_arrSockets) {
								m_arrSockets.add(client);
								m_arrSockets.add(upstream);
							}
							pump(client, upstream);
							pump(upstream, client);
						} catch (IOException e) {
							// closed by StopServer
						}
					}
				}
			}, "HermesProxy").start();
			return 0;
		} catch (IOException e) {
			return -2;
		}
	}

	private void pump(final Socket from, final Socket to) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						out.flush();
					}
					to.shutdownOutput();
				} catch (IOException e) {
					// the other side closed
				}
			}
		}, "HermesProxy-pump").start();
	}

	public void StopServer() throws IOException {
		if (m_pServer != null) {
			m_pServer.close();
			m_pServer = null;
		}
		synchronized (m_arrSockets) {
			for (Socket s : m_arrSockets) {
				s.close();
			}
			m_arrSockets.clear();
		}
	}
}
