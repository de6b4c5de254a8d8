/*
 * Replacement for the maker's native library libUniMD5, which can't be had: MD5 through the JDK.
 */
package net.jaldanix.SDK;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class libUniMD5 {
	/** The MD5 of the UTF-8 bytes of szText, as 32 lower-case hex digits. */
	public String EncodeMD5(String szText) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(szText.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
