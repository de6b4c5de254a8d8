/*
 * Replacement for the maker's native library libUniTask, which can't be had: it posts requests to the
 * recorder server over HTTP, directly or through the local Hermes relay, and keeps the route of the last
 * login for SubmitRequest2.
 */
package net.jaldanix.SDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class libUniTask {
	private String m_szURL = null;
	private Map<String, String> m_mapHeaders = new LinkedHashMap<String, String>();

	public void CreateUniTask(int nFlag) {
		m_szURL = null;
		m_mapHeaders.clear();
	}

	public void Release() {
		CreateUniTask(0);
	}

	public String EncodeMD5(String szText) {
		return new libUniMD5().EncodeMD5(szText);
	}

	/** Posts szMsg to the server at szIP:nPort; its reply, or "" when it can't be reached. */
	public String Submit(String szIP, String szMsg, int nPort) {
		m_szURL = "http://" + szIP + ":" + nPort + "/";
		m_mapHeaders.clear();
		return SubmitRequest2(szMsg);
	}

	/** Posts szMsg through the local Hermes relay, which forwards it to the server. */
	public String SubmitHermes(String szTag, String szMsg, int nPort, String szHermesID, String szHermesPwdMD5,
			String szOwnerID, String szDeviceName, String szLocalProxyPort) {
		m_szURL = "http://127.0.0.1:" + szLocalProxyPort + "/";
		m_mapHeaders.clear();
		m_mapHeaders.put("HermesID", szHermesID);
		m_mapHeaders.put("HermesPwd", szHermesPwdMD5);
		m_mapHeaders.put("OwnerID", szOwnerID);
		m_mapHeaders.put("DeviceName", szDeviceName);
		return SubmitRequest2(szMsg);
	}

	/** Posts szMsg on the route of the last Submit or SubmitHermes; "" when there is none. */
	public String SubmitRequest2(String szMsg) {
		if (m_szURL == null) {
			return "";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(m_szURL).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			for (Map.Entry<String, String> header : m_mapHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = conn.getOutputStream();
			out.write(szMsg.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
