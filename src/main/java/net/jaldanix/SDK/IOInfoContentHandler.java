/*
 * SAX handler that turns an I/O list reply into DO_entity and DI_entity objects. The ID, Name and
 * State texts are kept in fields, and the closing DO or DI tag builds the entity from them and
 * appends it to the SDK's list. It only appends and never clears do_list or di_list; SetParam must
 * come first.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's I/O list, <DO><ID/><Name/><State/></DO>... and <DI>...</DI>..., into
 * SDKInterface.do_list and di_list.
 */
public class IOInfoContentHandler extends DefaultHandler {
	private SDKInterface m_pSDK;
	private String m_szID, m_szName, m_szState;
	private StringBuilder m_szText = new StringBuilder();

	public void SetParam(SDKInterface sdk) {
		m_pSDK = sdk;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		m_szText.setLength(0);
		if (qName.equals("DO") || qName.equals("DI")) {
			// Reset for each entry, so a DO without a State child comes out off.
			m_szID = m_szName = m_szState = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		m_szText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String szText = m_szText.toString().trim();
		if (qName.equals("ID")) {
			m_szID = szText;
		} else if (qName.equals("Name")) {
			m_szName = szText;
		} else if (qName.equals("State")) {
			m_szState = szText;
		} else if (qName.equals("DO")) {
			DO_entity entity = new DO_entity();
			entity.ID = m_szID;
			entity.Name = m_szName;
			// Only the exact text "1" is on; "true" or "0" both give false.
			entity.State = m_szState.equals("1");
			m_pSDK.do_list.add(entity);
		} else if (qName.equals("DI")) {
			DI_entity entity = new DI_entity();
			entity.ID = m_szID;
			entity.Name = m_szName;
			entity.State = m_szState.equals("1");
			m_pSDK.di_list.add(entity);
		}
	}
}
