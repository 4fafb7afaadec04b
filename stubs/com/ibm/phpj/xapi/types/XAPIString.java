/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi.types;

import java.nio.charset.StandardCharsets;

/**
 * A PHP string: bytes, read as UTF-8.
 */
public class XAPIString {
	private final byte[] bytes;

	public XAPIString(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public byte[] getBinaryString() {
		return bytes;
	}

	@Override
	public String toString() {
		return getString();
	}
}
