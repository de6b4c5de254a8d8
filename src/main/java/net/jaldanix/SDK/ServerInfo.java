/*
 * Holds a found server's IP, port and name, each as trimmed reply text.
 */
package net.jaldanix.SDK;

/**
 * A recorder server found by the search.
 */
public class ServerInfo {
	public String IP = "";
	public String Port = "";
	public String Name = "";
}
