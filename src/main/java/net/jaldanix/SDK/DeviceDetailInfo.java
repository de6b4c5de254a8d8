/*
 * Holds a device's ID and name; Play and DoPTZ send the ID.
 */
package net.jaldanix.SDK;

/**
 * One device (camera) of the server's device list.
 */
public class DeviceDetailInfo {
	public String ID = "";
	public String Name = "";
}
