/*
 * Holds a digital input's ID, name and on state, as IOInfoContentHandler fills them.
 */
package net.jaldanix.SDK;

/**
 * One digital input of the server.
 */
public class DI_entity {
	public String ID = "";
	public String Name = "";
	public boolean State = false;
}
