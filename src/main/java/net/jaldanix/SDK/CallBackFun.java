package net.jaldanix.SDK;

/**
 * The SDK caller's callback, handed in through SDKInterface.SetCallBack.
 */
public interface CallBackFun {
}
