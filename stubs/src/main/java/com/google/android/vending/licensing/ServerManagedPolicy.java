// Stand-in for the Play licensing library's ServerManagedPolicy (only its constructor is used).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
