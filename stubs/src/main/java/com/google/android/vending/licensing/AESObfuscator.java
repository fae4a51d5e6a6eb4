// Stand-in for the Play licensing library's AESObfuscator (only its constructor is used).
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
