/*
 * Holds a digital output's ID, name and on state; SetDO sends its ID.
 */
package net.jaldanix.SDK;

/**
 * One digital output of the server.
 */
public class DO_entity {
	public String ID = "";
	public String Name = "";
	public boolean State = false;
}
