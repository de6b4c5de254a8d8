/*
 * Turns each SDK operation into the request text sent to a recorder server. Every method starts
 * from request, which puts the command name and, unless the user ID is null, the user ID and MD5
 * password into a fresh UniXML. The method then adds its own fields and returns getXML's text.
 * Nothing is kept between calls, so one instance can build any number of requests in any order.
 */
package net.jaldanix.SDK;

import net.jaldanix.eLookViewer.UniXML;

/**
 * Builds the requests to the recorder server: UniXML documents <UniMSG><Command>NAME</Command>...</UniMSG>.
 */
public class ComposeProtocol {

	/**
	 * Shared start of every request: szMD5Pwd is written only with a non-null szUserID, so a null
	 * ID gives a request that carries the command alone.
	 */
	private UniXML request(String szCommand, String szUserID, String szMD5Pwd) {
		UniXML xml = new UniXML();
		xml.addNode(null, "Command", szCommand);
		if (szUserID != null) {
			xml.addNode(null, "UserID", szUserID);
			xml.addNode(null, "Password", szMD5Pwd);
		}
		return xml;
	}

	public String Login(String szUserID, String szMD5Pwd) {
		return request("Login", szUserID, szMD5Pwd).getXML();
	}

	public String LoadDeviceList(String szUserID, String szMD5Pwd, String szSession) {
		UniXML xml = request("GetDeviceList", szUserID, szMD5Pwd);
		xml.addNode(null, "SessionID", szSession);
		return xml.getXML();
	}

	public String LoadIOList(String szUserID, String szMD5Pwd, String szSession) {
		UniXML xml = request("GetIOList", szUserID, szMD5Pwd);
		xml.addNode(null, "SessionID", szSession);
		return xml.getXML();
	}

	/** szPwd is the plain password: its MD5 is sent, as in every other request. */
	public String SetDO(String szUserID, String szPwd, boolean bOn, boolean bViaIP, DO_entity entity) {
		UniXML xml = request("SetDO", szUserID, new libUniMD5().EncodeMD5(szPwd));
		xml.addNode(null, "ID", entity.ID);
		xml.addNode(null, "State", bOn ? "1" : "0");
		return xml.getXML();
	}

	public String DoPTZ(String szUserID, String szMD5Pwd, String szSession, DeviceDetailInfo device,
			String strDegree, String strCmd) {
		UniXML xml = request("PTZ", szUserID, szMD5Pwd);
		xml.addNode(null, "SessionID", szSession);
		xml.addNode(null, "ID", device.ID);
		xml.addNode(null, "Action", strCmd);
		xml.addNode(null, "Degree", strDegree);
		return xml.getXML();
	}

	/** The search datagram that recorder servers answer. */
	public String BroadcastMSG() {
		return request("Search", null, null).getXML();
	}
}
