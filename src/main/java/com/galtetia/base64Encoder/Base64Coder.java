/*
 * Base64 through instances, handing the work on to biz.source_code.base64Coder.Base64Coder.
 */
package com.galtetia.base64Encoder;

public class Base64Coder {

	public Base64Coder() {
	}

	public char[] encode(byte[] in) {
		return biz.source_code.base64Coder.Base64Coder.encode(in);
	}

	/**
	 * Throws IllegalArgumentException when s is not valid Base64.
	 */
	public byte[] decode(String s) {
		return biz.source_code.base64Coder.Base64Coder.decode(s);
	}

	/**
	 * Decodes a Base64 text to a String; null gives null (the database passes columns unchecked).
	 */
	public String decodeString(String s) {
		return s == null ? null : biz.source_code.base64Coder.Base64Coder.decodeString(s);
	}
}
