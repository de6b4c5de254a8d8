/*
 * SAX handler that turns search replies into ServerInfo objects. <Server> opens an entry, the
 * texts of IP, Port and Name are trimmed into it, and </Server> appends it to the SDK's array,
 * duplicates included. SetParam must be called before parsing.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the search replies, <Server><IP/><Port/><Name/></Server>..., into SDKInterface.m_ServerInfoArray.
 */
public class ServerInfoContentHandler extends DefaultHandler {
	private SDKInterface m_pSDK;
	private ServerInfo m_pServer = null;
	private StringBuilder m_szText = new StringBuilder();

	public void SetParam(SDKInterface sdk) {
		m_pSDK = sdk;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		m_szText.setLength(0);
		if (qName.equals("Server")) {
			m_pServer = new ServerInfo();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		m_szText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Fields outside a Server element are ignored, because no server is open then.
		if (m_pServer == null) {
			return;
		}
		String szText = m_szText.toString().trim();
		if (qName.equals("Server")) {
			m_pSDK.m_ServerInfoArray.add(m_pServer);
			m_pServer = null;
		} else if (qName.equals("IP")) {
			m_pServer.IP = szText;
		} else if (qName.equals("Port")) {
			m_pServer.Port = szText;
		} else if (qName.equals("Name")) {
			m_pServer.Name = szText;
		}
	}
}
