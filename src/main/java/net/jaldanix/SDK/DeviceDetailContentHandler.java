/*
 * SAX handler that turns a device list reply into DeviceDetailInfo objects. startElement opens a
 * device on <Device> and clears the text buffer, and characters collects text. endElement stores
 * ID and Name, then appends the finished device to the SDK's array. SetParam must be called before
 * parsing.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's device list, <Device><ID/><Name/></Device>..., into SDKInterface.m_DeviceDetailArray.
 */
public class DeviceDetailContentHandler extends DefaultHandler {
	private SDKInterface m_pSDK;
	private DeviceDetailInfo m_pDevice = null;
	private StringBuilder m_szText = new StringBuilder();

	public void SetParam(SDKInterface sdk) {
		m_pSDK = sdk;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		m_szText.setLength(0);
		if (qName.equals("Device")) {
			m_pDevice = new DeviceDetailInfo();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		m_szText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// An ID or Name outside a Device element is ignored, because no device is open then.
		if (m_pDevice == null) {
			return;
		}
		if (qName.equals("Device")) {
			m_pSDK.m_DeviceDetailArray.add(m_pDevice);
			m_pDevice = null;
		} else if (qName.equals("ID")) {
			m_pDevice.ID = m_szText.toString().trim();
		} else if (qName.equals("Name")) {
			m_pDevice.Name = m_szText.toString().trim();
		}
	}
}
