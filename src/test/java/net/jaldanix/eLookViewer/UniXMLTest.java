/*
 * Checks UniXML's parsing, path queries, composing and reset through its public calls.
 */
package net.jaldanix.eLookViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Node;

public class UniXMLTest {
	@Test
	public void loadAndQuery() {
		UniXML xml = new UniXML();
		assertTrue(xml.loadXML("<UniMSG><a><b><c>first</c></b><b v=\"2\"><c>second</c></b></a></UniMSG>"));
		// Indexes in paths count from 0, a path without an index takes the first match, and an
		// index past the end gives "".
		assertEquals("second", xml.query("a/b[1]/c"));
		assertEquals("first", xml.query("a/b/c"));
		assertEquals("", xml.query("a/b[5]/c"));
		assertEquals("2", xml.queryAttribute("a/b[1]", "v"));
		assertEquals(2, xml.getChildCount("a/b"));
		assertEquals(0, xml.getChildCount("x/b"));

		// A failed load returns false and leaves the earlier document in place.
		assertFalse(xml.loadXML("<UniMSG><a>"));
		assertEquals("first", xml.query("a/b/c"));

		assertTrue(xml.loadXML("<UniMSG><n>Caf\u00e9</n></UniMSG>"));
		assertEquals("Caf\u00e9", xml.query("n"));
	}

	@Test
	public void composeAndReset() {
		UniXML xml = new UniXML();
		Node server = xml.addNode(null, "Server", "");
		xml.addNode(server, "IP", "127.0.0.1");
		xml.addNode(server, "Name", "Caf\u00e9");
		xml.addAttribute(server, "id", "7");
		// A null node puts the child or attribute on the UniMSG root.
		xml.addAttribute(null, "ver", "1");
		assertEquals("<UniMSG ver=\"1\"><Server id=\"7\"><IP>127.0.0.1</IP><Name>Caf\u00e9</Name></Server></UniMSG>", xml.getXML());
		xml.resetContent();
		assertEquals("<UniMSG/>", xml.getXML());
	}
}
