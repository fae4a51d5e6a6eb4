// Stand-in for the Play licensing library's LicenseChecker: every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
