package net.jaldanix.SDK;

/**
 * The Hermes login thread of SDKInterface.
 */
public class HMLoginThread {
}
